/*
 * Exposes MemoryDump.Location to Truffle interop as an object with readable members by registering
 * an InteropLibrary export when this class is initialized. One shared cached library and one
 * shared uncached library are handed out. Each checks that the receiver is a Location and forwards
 * hasMembers, getMembers, isMemberReadable and readMember to the receiver's methods. Member names,
 * values and errors such as an unknown identifier therefore all come from Location.
 */
package org.graalvm.tools.insight.heap.instrument;

import com.oracle.truffle.api.CompilerDirectives;
import com.oracle.truffle.api.interop.InteropLibrary;
import com.oracle.truffle.api.interop.UnknownIdentifierException;
import com.oracle.truffle.api.interop.UnsupportedMessageException;
import com.oracle.truffle.api.library.DynamicDispatchLibrary;
import com.oracle.truffle.api.nodes.UnadoptableNode;

@com.oracle.truffle.api.dsl.GeneratedBy(MemoryDump.Location.class)
@SuppressWarnings("unused")
final class LocationGen {

    /**
     * Used only in the accepts assertions, to check that a Location receiver returns no
     * DynamicDispatchLibrary target.
     */
    private static final com.oracle.truffle.api.library.LibraryFactory<DynamicDispatchLibrary> DYNAMIC_DISPATCH_LIBRARY_ = com.oracle.truffle.api.library.LibraryFactory.resolve(
                    DynamicDispatchLibrary.class);

    static {
        // Runs once, when this class is initialized, and links Location to the factory below.
        com.oracle.truffle.api.library.LibraryExport.register(MemoryDump.Location.class, new InteropLibraryExports());
    }

    private LocationGen() {
    }

    @com.oracle.truffle.api.dsl.GeneratedBy(MemoryDump.Location.class)
    @SuppressWarnings("unused")
    private static final class InteropLibraryExports extends com.oracle.truffle.api.library.LibraryExport<InteropLibrary> {

        private InteropLibraryExports() {
            // Binds the export to InteropLibrary and the Location receiver class; the flags and
            // the zero are passed as they stand.
            super(InteropLibrary.class, MemoryDump.Location.class, false, false, 0);
        }

        @Override
        protected InteropLibrary createUncached(Object receiver) {
            // Returns the shared UNCACHED instance for any Location; the receiver is checked only
            // by this assertion.
            assert receiver instanceof MemoryDump.Location;
            return UNCACHED;
        }

        @Override
        protected InteropLibrary createCached(Object receiver) {
            // The cached variant is shared as well, because it has no fields and is an
            // UnadoptableNode.
            assert receiver instanceof MemoryDump.Location;
            return CACHE;
        }

        private static final Uncached UNCACHED = new Uncached();
        private static final Cached CACHE = new Cached();

        @com.oracle.truffle.api.dsl.GeneratedBy(MemoryDump.Location.class)
        @SuppressWarnings({"unused", "static-method"})
        private static final class Cached extends InteropLibrary implements UnadoptableNode {

            protected Cached() {
            }

            @Override
            public boolean accepts(Object receiver) {
                // accepts is a plain instanceof test, so subclasses of Location are accepted too;
                // the assertion rejects receivers that also declare dynamic dispatch.
                assert !(receiver instanceof MemoryDump.Location) || ((DynamicDispatchLibrary) DYNAMIC_DISPATCH_LIBRARY_.getUncached()).dispatch(receiver) == null : "Invalid library export. Exported receiver with dynamic dispatch found but not expected.";
                return receiver instanceof MemoryDump.Location;
            }

            // Unlike the uncached variant, these cached methods carry no TruffleBoundary, so the
            // calls into Location can be compiled inline with the caller.
            @Override
            public boolean hasMembers(Object receiver) {
                assert accepts(receiver) : "Invalid library usage. Library does not accept given receiver.";
                return ((MemoryDump.Location) receiver).hasMembers();
            }

            @Override
            public Object getMembers(Object receiver, boolean includeInternal) throws UnsupportedMessageException {
                assert accepts(receiver) : "Invalid library usage. Library does not accept given receiver.";
                // includeInternal is passed through untouched; Location.getMembers alone decides
                // which members are returned for either flag value.
                return ((MemoryDump.Location) receiver).getMembers(includeInternal);
            }

            @Override
            public boolean isMemberReadable(Object receiver, String member) {
                assert accepts(receiver) : "Invalid library usage. Library does not accept given receiver.";
                return ((MemoryDump.Location) receiver).isMemberReadable(member);
            }

            @Override
            public Object readMember(Object receiver, String member) throws UnsupportedMessageException, UnknownIdentifierException {
                assert accepts(receiver) : "Invalid library usage. Library does not accept given receiver.";
                // UnknownIdentifierException and UnsupportedMessageException thrown by
                // Location.readMember reach the caller unchanged.
                return ((MemoryDump.Location) receiver).readMember(member);
            }
        }

        /**
         * Slow-path variant: every method is a TruffleBoundary, and DenyReplace keeps this shared
         * node from being replaced.
         */
        @com.oracle.truffle.api.dsl.GeneratedBy(MemoryDump.Location.class)
        @SuppressWarnings({"unused", "static-method"})
        @com.oracle.truffle.api.nodes.DenyReplace
        private static final class Uncached extends InteropLibrary implements UnadoptableNode {

            protected Uncached() {
            }

            @Override
            @CompilerDirectives.TruffleBoundary
            public boolean accepts(Object receiver) {
                assert !(receiver instanceof MemoryDump.Location) || ((DynamicDispatchLibrary) DYNAMIC_DISPATCH_LIBRARY_.getUncached()).dispatch(receiver) == null : "Invalid library export. Exported receiver with dynamic dispatch found but not expected.";
                return receiver instanceof MemoryDump.Location;
            }

            @Override
            @CompilerDirectives.TruffleBoundary
            public boolean hasMembers(Object receiver) {
                assert accepts(receiver) : "Invalid library usage. Library does not accept given receiver.";
                return ((MemoryDump.Location) receiver).hasMembers();
            }

            @Override
            @CompilerDirectives.TruffleBoundary
            public Object getMembers(Object receiver, boolean includeInternal) throws UnsupportedMessageException {
                assert accepts(receiver) : "Invalid library usage. Library does not accept given receiver.";
                return ((MemoryDump.Location) receiver).getMembers(includeInternal);
            }

            @Override
            @CompilerDirectives.TruffleBoundary
            public boolean isMemberReadable(Object receiver, String member) {
                assert accepts(receiver) : "Invalid library usage. Library does not accept given receiver.";
                return ((MemoryDump.Location) receiver).isMemberReadable(member);
            }

            @Override
            @CompilerDirectives.TruffleBoundary
            public Object readMember(Object receiver, String member) throws UnsupportedMessageException, UnknownIdentifierException {
                assert accepts(receiver) : "Invalid library usage. Library does not accept given receiver.";
                // Forwards exactly as the cached readMember does, so both variants give the same
                // result for the same member name.
                return ((MemoryDump.Location) receiver).readMember(member);
            }
        }
    }
}
