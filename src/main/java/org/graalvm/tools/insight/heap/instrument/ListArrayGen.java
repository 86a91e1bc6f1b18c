/*
 * Lets Truffle interop treat a MemoryDump.ListArray as an array by registering an InteropLibrary
 * export for that class when this class is initialized. The export hands out one shared cached
 * library and one shared uncached library. Each checks that the receiver is a ListArray and then
 * passes hasArrayElements, getArraySize, isArrayElementReadable and readArrayElement straight to
 * the receiver's own methods. All array behaviour, index checks and errors therefore come from
 * ListArray itself.
 */
package org.graalvm.tools.insight.heap.instrument;

import com.oracle.truffle.api.CompilerDirectives;
import com.oracle.truffle.api.interop.InteropLibrary;
import com.oracle.truffle.api.interop.InvalidArrayIndexException;
import com.oracle.truffle.api.interop.UnsupportedMessageException;
import com.oracle.truffle.api.library.DynamicDispatchLibrary;
import com.oracle.truffle.api.nodes.UnadoptableNode;

@com.oracle.truffle.api.dsl.GeneratedBy(MemoryDump.ListArray.class)
@SuppressWarnings("unused")
final class ListArrayGen {

    /**
     * Resolved once and used only inside the accepts assertions, to confirm that a ListArray
     * receiver does not also return a target from DynamicDispatchLibrary.dispatch.
     */
    private static final com.oracle.truffle.api.library.LibraryFactory<DynamicDispatchLibrary> DYNAMIC_DISPATCH_LIBRARY_ = com.oracle.truffle.api.library.LibraryFactory.resolve(
                    DynamicDispatchLibrary.class);

    static {
        // Runs once, when this class is initialized, and links ListArray to the factory below so
        // the library machinery can call createCached or createUncached for such receivers.
        com.oracle.truffle.api.library.LibraryExport.register(MemoryDump.ListArray.class, new InteropLibraryExports());
    }

    private ListArrayGen() {
    }

    @com.oracle.truffle.api.dsl.GeneratedBy(MemoryDump.ListArray.class)
    @SuppressWarnings("unused")
    private static final class InteropLibraryExports extends com.oracle.truffle.api.library.LibraryExport<InteropLibrary> {

        private InteropLibraryExports() {
            // Binds the export to InteropLibrary and to ListArray as the receiver class; the two
            // false flags and the zero are passed to LibraryExport as they stand.
            super(InteropLibrary.class, MemoryDump.ListArray.class, false, false, 0);
        }

        /**
         * Both factory methods check the receiver only by assertion and return the same instance
         * for every ListArray, because neither library keeps per-receiver or per-node state.
         */
        @Override
        protected InteropLibrary createUncached(Object receiver) {
            assert receiver instanceof MemoryDump.ListArray;
            return UNCACHED;
        }

        @Override
        protected InteropLibrary createCached(Object receiver) {
            assert receiver instanceof MemoryDump.ListArray;
            return CACHE;
        }

        /**
         * Shared singletons; they can serve every call site because they implement UnadoptableNode
         * and so are never adopted into a node tree.
         */
        private static final Uncached UNCACHED = new Uncached();
        private static final Cached CACHE = new Cached();

        @com.oracle.truffle.api.dsl.GeneratedBy(MemoryDump.ListArray.class)
        @SuppressWarnings({"unused", "static-method"})
        private static final class Cached extends InteropLibrary implements UnadoptableNode {

            protected Cached() {
            }

            @Override
            public boolean accepts(Object receiver) {
                // The cast in each message is valid only when accepts is true; this assertion also
                // fails if a ListArray answers a dynamic dispatch, because this export picks its
                // receiver by class alone.
                assert !(receiver instanceof MemoryDump.ListArray) || ((DynamicDispatchLibrary) DYNAMIC_DISPATCH_LIBRARY_.getUncached()).dispatch(receiver) == null : "Invalid library export. Exported receiver with dynamic dispatch found but not expected.";
                return receiver instanceof MemoryDump.ListArray;
            }

            @Override
            public boolean hasArrayElements(Object receiver) {
                // Every message asserts accepts before casting: with assertions on, a wrong
                // receiver is reported here; with them off, the cast throws ClassCastException.
                assert accepts(receiver) : "Invalid library usage. Library does not accept given receiver.";
                return ((MemoryDump.ListArray) receiver).hasArrayElements();
            }

            // TruffleBoundary keeps this call out of compiled code; in this variant only accepts
            // and hasArrayElements are compiled inline with the caller.
            @Override
            @CompilerDirectives.TruffleBoundary
            public long getArraySize(Object receiver) throws UnsupportedMessageException {
                assert accepts(receiver) : "Invalid library usage. Library does not accept given receiver.";
                return ((MemoryDump.ListArray) receiver).getArraySize();
            }

            @Override
            @CompilerDirectives.TruffleBoundary
            public boolean isArrayElementReadable(Object receiver, long index) {
                assert accepts(receiver) : "Invalid library usage. Library does not accept given receiver.";
                return ((MemoryDump.ListArray) receiver).isArrayElementReadable(index);
            }

            // Exceptions from ListArray.readArrayElement, such as InvalidArrayIndexException for a
            // bad index, reach the caller unchanged.
            @Override
            @CompilerDirectives.TruffleBoundary
            public Object readArrayElement(Object receiver, long index) throws UnsupportedMessageException, InvalidArrayIndexException {
                assert accepts(receiver) : "Invalid library usage. Library does not accept given receiver.";
                return ((MemoryDump.ListArray) receiver).readArrayElement(index);
            }
        }

        /**
         * Slow-path variant: every method, accepts included, is a TruffleBoundary, and DenyReplace
         * stops this shared node from being replaced.
         */
        @com.oracle.truffle.api.dsl.GeneratedBy(MemoryDump.ListArray.class)
        @SuppressWarnings({"unused", "static-method"})
        @com.oracle.truffle.api.nodes.DenyReplace
        private static final class Uncached extends InteropLibrary implements UnadoptableNode {

            protected Uncached() {
            }

            @Override
            @CompilerDirectives.TruffleBoundary
            public boolean accepts(Object receiver) {
                assert !(receiver instanceof MemoryDump.ListArray) || ((DynamicDispatchLibrary) DYNAMIC_DISPATCH_LIBRARY_.getUncached()).dispatch(receiver) == null : "Invalid library export. Exported receiver with dynamic dispatch found but not expected.";
                return receiver instanceof MemoryDump.ListArray;
            }

            @Override
            @CompilerDirectives.TruffleBoundary
            public boolean hasArrayElements(Object receiver) {
                assert accepts(receiver) : "Invalid library usage. Library does not accept given receiver.";
                return ((MemoryDump.ListArray) receiver).hasArrayElements();
            }

            @Override
            @CompilerDirectives.TruffleBoundary
            public long getArraySize(Object receiver) throws UnsupportedMessageException {
                assert accepts(receiver) : "Invalid library usage. Library does not accept given receiver.";
                return ((MemoryDump.ListArray) receiver).getArraySize();
            }

            @Override
            @CompilerDirectives.TruffleBoundary
            public boolean isArrayElementReadable(Object receiver, long index) {
                assert accepts(receiver) : "Invalid library usage. Library does not accept given receiver.";
                return ((MemoryDump.ListArray) receiver).isArrayElementReadable(index);
            }

            // Forwards exactly as the cached variant does, so both give the same element for the
            // same index.
            @Override
            @CompilerDirectives.TruffleBoundary
            public Object readArrayElement(Object receiver, long index) throws UnsupportedMessageException, InvalidArrayIndexException {
                assert accepts(receiver) : "Invalid library usage. Library does not accept given receiver.";
                return ((MemoryDump.ListArray) receiver).readArrayElement(index);
            }
        }
    }
}
