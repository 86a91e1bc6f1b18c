/*
 * Stands in for the host's values (the engine and its script), given as plain Java: a String is a
 * string, an Integer or Long a number, null the null, a java.util.List an array, a java.util.Map
 * with string keys an object whose keys are its members and whose meta object is its Java class,
 * and a Class a meta object. Any other value answers no message.
 */
package com.oracle.truffle.api.interop;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

final class HostValues extends InteropLibrary {

    @Override
    public boolean accepts(Object receiver) {
        // Accepts every receiver, so one instance serves all host values. Truffle's cached
        // libraries accept only the receivers they were created for.
        return true;
    }

    @Override
    public boolean isNull(Object receiver) {
        return receiver == null;
    }

    @Override
    public boolean isString(Object receiver) {
        return receiver instanceof String;
    }

    @Override
    public String asString(Object receiver) throws UnsupportedMessageException {
        if (receiver instanceof String string) {
            return string;
        }
        throw UnsupportedMessageException.create();
    }

    @Override
    public int asInt(Object receiver) throws UnsupportedMessageException {
        if (receiver instanceof Integer || receiver instanceof Long) {
            long value = ((Number) receiver).longValue();
            if ((int) value == value) {
                return (int) value;
            }
        }
        throw UnsupportedMessageException.create();
    }

    @Override
    public boolean hasMembers(Object receiver) {
        return receiver instanceof Map;
    }

    @Override
    public Object getMembers(Object receiver, boolean includeInternal) throws UnsupportedMessageException {
        return new ArrayList<>(map(receiver).keySet());
    }

    @Override
    public boolean isMemberReadable(Object receiver, String member) {
        return receiver instanceof Map<?, ?> map && map.containsKey(member);
    }

    @Override
    public Object readMember(Object receiver, String member) throws UnsupportedMessageException, UnknownIdentifierException {
        Map<?, ?> map = map(receiver);
        if (!map.containsKey(member)) {
            throw UnknownIdentifierException.create(member);
        }
        return map.get(member);
    }

    @Override
    public long getArraySize(Object receiver) throws UnsupportedMessageException {
        return list(receiver).size();
    }

    @Override
    public Object readArrayElement(Object receiver, long index) throws UnsupportedMessageException, InvalidArrayIndexException {
        List<?> list = list(receiver);
        if (index < 0 || index >= list.size()) {
            throw InvalidArrayIndexException.create(index);
        }
        return list.get((int) index);
    }

    @Override
    public boolean hasMetaObject(Object receiver) {
        return receiver instanceof Map;
    }

    @Override
    public Object getMetaObject(Object receiver) throws UnsupportedMessageException {
        return map(receiver).getClass();
    }

    @Override
    public Object getMetaSimpleName(Object receiver) throws UnsupportedMessageException {
        return type(receiver).getSimpleName();
    }

    @Override
    public Object getMetaQualifiedName(Object receiver) throws UnsupportedMessageException {
        return type(receiver).getName();
    }

    private static Map<?, ?> map(Object receiver) throws UnsupportedMessageException {
        if (receiver instanceof Map<?, ?> map) {
            return map;
        }
        throw UnsupportedMessageException.create();
    }

    private static List<?> list(Object receiver) throws UnsupportedMessageException {
        if (receiver instanceof List<?> list) {
            return list;
        }
        throw UnsupportedMessageException.create();
    }

    private static Class<?> type(Object receiver) throws UnsupportedMessageException {
        if (receiver instanceof Class<?> type) {
            return type;
        }
        throw UnsupportedMessageException.create();
    }
}
