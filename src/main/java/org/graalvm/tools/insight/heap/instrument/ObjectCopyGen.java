/*
 * Answers InteropLibrary messages for MemoryDump.ObjectCopy receivers: member queries (hasMembers,
 * getMembers, isMemberReadable, readMember) and meta-object queries (hasMetaObject,
 * getMetaObject). A static initializer registers one export for the receiver class. Its factory
 * methods return one shared cached instance and one shared uncached instance for every receiver.
 * Each message asserts accepts, casts, and delegates to ObjectCopy, so results and exceptions come
 * from there. All uncached messages are compilation boundaries. In the cached variant only
 * getMembers, isMemberReadable and readMember are boundaries; hasMembers, hasMetaObject and
 * getMetaObject stay inlinable.
 */
package org.graalvm.tools.insight.heap.instrument;

import com.oracle.truffle.api.CompilerDirectives;
import com.oracle.truffle.api.dsl.GeneratedBy;
import com.oracle.truffle.api.interop.InteropLibrary;
import com.oracle.truffle.api.interop.UnknownIdentifierException;
import com.oracle.truffle.api.interop.UnsupportedMessageException;
import com.oracle.truffle.api.library.DynamicDispatchLibrary;
import com.oracle.truffle.api.library.LibraryExport;
import com.oracle.truffle.api.library.LibraryFactory;
import com.oracle.truffle.api.nodes.DenyReplace;
import com.oracle.truffle.api.nodes.UnadoptableNode;

@GeneratedBy(MemoryDump.ObjectCopy.class)
final class ObjectCopyGen {

    /**
     * Used only by the assertions in both accepts methods, to confirm that ObjectCopy receivers do
     * not ask for dynamic dispatch.
     */
    private static final LibraryFactory<DynamicDispatchLibrary> DYNAMIC_DISPATCH_LIBRARY_ = LibraryFactory.resolve(DynamicDispatchLibrary.class);

    static {
        // Registration happens during class initialization and links ObjectCopy to this export for
        // InteropLibrary lookups.
        LibraryExport.register(MemoryDump.ObjectCopy.class, new InteropLibraryExports());
    }

    private ObjectCopyGen() {
    }

    @GeneratedBy(MemoryDump.ObjectCopy.class)
    private static final class InteropLibraryExports extends LibraryExport<InteropLibrary> {

        /**
         * Shared by every uncached lookup; the class has no fields, so sharing carries no
         * per-receiver state.
         */
        private static final InteropLibraryExports.Uncached UNCACHED = new Uncached();

        /**
         * One node for all cached call sites; being unadoptable, it never gets a parent and can be
         * reused freely.
         */
        private static final InteropLibraryExports.Cached CACHE = new Cached();

        private InteropLibraryExports() {
            // Declares InteropLibrary as the exported library and ObjectCopy as its receiver
            // class.
            super(InteropLibrary.class, MemoryDump.ObjectCopy.class, false, false, 0);
        }

        @Override
        protected InteropLibrary createUncached(Object receiver) {
            assert receiver instanceof MemoryDump.ObjectCopy;
            // The same UNCACHED object is returned for any ObjectCopy; the receiver is looked at
            // only by the assertion.
            return UNCACHED;
        }

        @Override
        protected InteropLibrary createCached(Object receiver) {
            assert receiver instanceof MemoryDump.ObjectCopy;
            return CACHE;
        }

        @GeneratedBy(MemoryDump.ObjectCopy.class)
        private static final class Cached extends InteropLibrary implements UnadoptableNode {

            protected Cached() {
            }

            @Override
            public boolean accepts(Object receiver) {
                // Assertions flag an ObjectCopy that also reports a dynamic dispatch target, since
                // this export assumes static dispatch.
                assert !(receiver instanceof MemoryDump.ObjectCopy) || ((DynamicDispatchLibrary) DYNAMIC_DISPATCH_LIBRARY_.getUncached()).dispatch(receiver) == null : "Invalid library export. Exported receiver with dynamic dispatch found but not expected.";
                // Subclasses of ObjectCopy pass this test, and null does not.
                return receiver instanceof MemoryDump.ObjectCopy;
            }

            @Override
            public boolean hasMembers(Object receiver) {
                // With assertions disabled nothing checks the receiver here, and a wrong type ends
                // in ClassCastException at the cast.
                assert accepts(receiver) : "Invalid library usage. Library does not accept given receiver.";
                return ((MemoryDump.ObjectCopy) receiver).hasMembers();
            }

            @Override @CompilerDirectives.TruffleBoundary
            public Object getMembers(Object receiver, boolean includeInternal) throws UnsupportedMessageException {
                assert accepts(receiver) : "Invalid library usage. Library does not accept given receiver.";
                // Marked as a boundary even in the cached variant, so compiled code calls
                // ObjectCopy.getMembers instead of inlining it; includeInternal is passed through
                // unchanged.
                return ((MemoryDump.ObjectCopy) receiver).getMembers(includeInternal);
            }

            @Override @CompilerDirectives.TruffleBoundary
            public boolean isMemberReadable(Object receiver, String member) {
                assert accepts(receiver) : "Invalid library usage. Library does not accept given receiver.";
                // This is also a boundary here, and the member name goes to ObjectCopy as given,
                // including null.
                return ((MemoryDump.ObjectCopy) receiver).isMemberReadable(member);
            }

            @Override @CompilerDirectives.TruffleBoundary
            public Object readMember(Object receiver, String member) throws UnsupportedMessageException, UnknownIdentifierException {
                assert accepts(receiver) : "Invalid library usage. Library does not accept given receiver.";
                // UnsupportedMessageException and UnknownIdentifierException both come straight
                // from ObjectCopy.readMember.
                return ((MemoryDump.ObjectCopy) receiver).readMember(member);
            }

            @Override
            public boolean hasMetaObject(Object receiver) {
                assert accepts(receiver) : "Invalid library usage. Library does not accept given receiver.";
                return ((MemoryDump.ObjectCopy) receiver).hasMetaObject();
            }

            @Override
            public Object getMetaObject(Object receiver) throws UnsupportedMessageException {
                assert accepts(receiver) : "Invalid library usage. Library does not accept given receiver.";
                // Whatever ObjectCopy returns is handed back as the meta object; an
                // UnsupportedMessageException passes through.
                return ((MemoryDump.ObjectCopy) receiver).getMetaObject();
            }

        }

        /**
         * DenyReplace keeps the shared UNCACHED node from being swapped out, since one replacement
         * would reach every user.
         */
        @GeneratedBy(MemoryDump.ObjectCopy.class)
        @DenyReplace
        private static final class Uncached extends InteropLibrary implements UnadoptableNode {

            protected Uncached() {
            }

            /**
             * In this variant every message is a TruffleBoundary, so none of it is compiled into
             * the caller.
             */
            @Override @CompilerDirectives.TruffleBoundary
            public boolean accepts(Object receiver) {
                assert !(receiver instanceof MemoryDump.ObjectCopy) || ((DynamicDispatchLibrary) DYNAMIC_DISPATCH_LIBRARY_.getUncached()).dispatch(receiver) == null : "Invalid library export. Exported receiver with dynamic dispatch found but not expected.";
                return receiver instanceof MemoryDump.ObjectCopy;
            }

            @Override @CompilerDirectives.TruffleBoundary
            public boolean hasMembers(Object receiver) {
                assert accepts(receiver) : "Invalid library usage. Library does not accept given receiver.";
                return ((MemoryDump.ObjectCopy) receiver).hasMembers();
            }

            @Override @CompilerDirectives.TruffleBoundary
            public Object getMembers(Object receiver, boolean includeInternal) throws UnsupportedMessageException {
                assert accepts(receiver) : "Invalid library usage. Library does not accept given receiver.";
                return ((MemoryDump.ObjectCopy) receiver).getMembers(includeInternal);
            }

            @Override @CompilerDirectives.TruffleBoundary
            public boolean isMemberReadable(Object receiver, String member) {
                assert accepts(receiver) : "Invalid library usage. Library does not accept given receiver.";
                return ((MemoryDump.ObjectCopy) receiver).isMemberReadable(member);
            }

            @Override @CompilerDirectives.TruffleBoundary
            public Object readMember(Object receiver, String member) throws UnsupportedMessageException, UnknownIdentifierException {
                assert accepts(receiver) : "Invalid library usage. Library does not accept given receiver.";
                // Behaves like the cached readMember, but as a boundary; both exception types
                // still propagate from ObjectCopy.
                return ((MemoryDump.ObjectCopy) receiver).readMember(member);
            }

            @Override @CompilerDirectives.TruffleBoundary
            public boolean hasMetaObject(Object receiver) {
                assert accepts(receiver) : "Invalid library usage. Library does not accept given receiver.";
                return ((MemoryDump.ObjectCopy) receiver).hasMetaObject();
            }

            @Override @CompilerDirectives.TruffleBoundary
            public Object getMetaObject(Object receiver) throws UnsupportedMessageException {
                assert accepts(receiver) : "Invalid library usage. Library does not accept given receiver.";
                return ((MemoryDump.ObjectCopy) receiver).getMetaObject();
            }

        }
    }
}
