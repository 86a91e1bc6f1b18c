/* Stands in for the Truffle API (written from its callers here, not the real one). */
package com.oracle.truffle.api.interop;

import com.oracle.truffle.api.library.Library;
import com.oracle.truffle.api.library.LibraryFactory;

public abstract class InteropLibrary extends Library {

    private static final LibraryFactory<InteropLibrary> FACTORY = new LibraryFactory<>(InteropLibrary.class, new Dispatched(), new HostValues());

    protected InteropLibrary() {
    }

    public static LibraryFactory<InteropLibrary> getFactory() {
        return FACTORY;
    }

    public static InteropLibrary getUncached() {
        return FACTORY.getUncached();
    }

    public static InteropLibrary getUncached(Object receiver) {
        return FACTORY.getUncached(receiver);
    }

    public boolean isNull(Object receiver) {
        return false;
    }

    public boolean isString(Object receiver) {
        return false;
    }

    public String asString(Object receiver) throws UnsupportedMessageException {
        throw UnsupportedMessageException.create();
    }

    public int asInt(Object receiver) throws UnsupportedMessageException {
        throw UnsupportedMessageException.create();
    }

    public boolean hasMembers(Object receiver) {
        return false;
    }

    public Object getMembers(Object receiver, boolean includeInternal) throws UnsupportedMessageException {
        throw UnsupportedMessageException.create();
    }

    public boolean isMemberReadable(Object receiver, String member) {
        return false;
    }

    public Object readMember(Object receiver, String member) throws UnsupportedMessageException, UnknownIdentifierException {
        throw UnsupportedMessageException.create();
    }

    public boolean hasArrayElements(Object receiver) {
        return false;
    }

    public long getArraySize(Object receiver) throws UnsupportedMessageException {
        throw UnsupportedMessageException.create();
    }

    public boolean isArrayElementReadable(Object receiver, long index) {
        return false;
    }

    public Object readArrayElement(Object receiver, long index) throws UnsupportedMessageException, InvalidArrayIndexException {
        throw UnsupportedMessageException.create();
    }

    public boolean hasMetaObject(Object receiver) {
        return false;
    }

    public Object getMetaObject(Object receiver) throws UnsupportedMessageException {
        throw UnsupportedMessageException.create();
    }

    public boolean isMetaObject(Object receiver) {
        return false;
    }

    public Object getMetaSimpleName(Object receiver) throws UnsupportedMessageException {
        throw UnsupportedMessageException.create();
    }

    public Object getMetaQualifiedName(Object receiver) throws UnsupportedMessageException {
        throw UnsupportedMessageException.create();
    }

    public boolean isMetaInstance(Object receiver, Object instance) throws UnsupportedMessageException {
        throw UnsupportedMessageException.create();
    }

    /** Sends each message to the library of its receiver. */
    private static final class Dispatched extends InteropLibrary {

        /**
         * Dispatched does not override hasArrayElements, isArrayElementReadable or isMetaObject,
         * so through it they answer false for any receiver. Truffle's dispatched uncached library
         * forwards every message to the receiver's own export.
         */
        @Override
        public boolean accepts(Object receiver) {
            return true;
        }

        @Override
        public boolean isNull(Object receiver) {
            return getUncached(receiver).isNull(receiver);
        }

        @Override
        public boolean isString(Object receiver) {
            return getUncached(receiver).isString(receiver);
        }

        @Override
        public String asString(Object receiver) throws UnsupportedMessageException {
            return getUncached(receiver).asString(receiver);
        }

        @Override
        public int asInt(Object receiver) throws UnsupportedMessageException {
            return getUncached(receiver).asInt(receiver);
        }

        @Override
        public boolean hasMembers(Object receiver) {
            return getUncached(receiver).hasMembers(receiver);
        }

        @Override
        public Object getMembers(Object receiver, boolean includeInternal) throws UnsupportedMessageException {
            return getUncached(receiver).getMembers(receiver, includeInternal);
        }

        @Override
        public boolean isMemberReadable(Object receiver, String member) {
            return getUncached(receiver).isMemberReadable(receiver, member);
        }

        @Override
        public Object readMember(Object receiver, String member) throws UnsupportedMessageException, UnknownIdentifierException {
            return getUncached(receiver).readMember(receiver, member);
        }

        @Override
        public long getArraySize(Object receiver) throws UnsupportedMessageException {
            return getUncached(receiver).getArraySize(receiver);
        }

        @Override
        public Object readArrayElement(Object receiver, long index) throws UnsupportedMessageException, InvalidArrayIndexException {
            return getUncached(receiver).readArrayElement(receiver, index);
        }

        @Override
        public boolean hasMetaObject(Object receiver) {
            return getUncached(receiver).hasMetaObject(receiver);
        }

        @Override
        public Object getMetaObject(Object receiver) throws UnsupportedMessageException {
            return getUncached(receiver).getMetaObject(receiver);
        }

        @Override
        public Object getMetaSimpleName(Object receiver) throws UnsupportedMessageException {
            return getUncached(receiver).getMetaSimpleName(receiver);
        }

        @Override
        public Object getMetaQualifiedName(Object receiver) throws UnsupportedMessageException {
            return getUncached(receiver).getMetaQualifiedName(receiver);
        }

        @Override
        public boolean isMetaInstance(Object receiver, Object instance) throws UnsupportedMessageException {
            return getUncached(receiver).isMetaInstance(receiver, instance);
        }
    }
}
