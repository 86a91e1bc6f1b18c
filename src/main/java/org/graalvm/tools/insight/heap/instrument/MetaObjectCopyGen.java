/*
 * Answers InteropLibrary messages for MemoryDump.MetaObjectCopy receivers by forwarding them to
 * that class's own isMetaObject, getMetaSimpleName, getMetaQualifiedName and isMetaInstance
 * methods. A static initializer registers one export object for the receiver class. Its factory
 * methods return one shared cached instance and one shared uncached instance, whatever the
 * receiver. In both instances each message first asserts that accepts holds, then casts and
 * delegates, so results and exceptions come straight from MetaObjectCopy. Every uncached message
 * is a compilation boundary; no cached message is.
 */
package org.graalvm.tools.insight.heap.instrument;

import com.oracle.truffle.api.CompilerDirectives;
import com.oracle.truffle.api.dsl.GeneratedBy;
import com.oracle.truffle.api.interop.InteropLibrary;
import com.oracle.truffle.api.interop.UnsupportedMessageException;
import com.oracle.truffle.api.library.DynamicDispatchLibrary;
import com.oracle.truffle.api.library.LibraryExport;
import com.oracle.truffle.api.library.LibraryFactory;
import com.oracle.truffle.api.nodes.DenyReplace;
import com.oracle.truffle.api.nodes.UnadoptableNode;

@GeneratedBy(MemoryDump.MetaObjectCopy.class)
final class MetaObjectCopyGen {

    /**
     * Resolved once and read only inside the assertions in accepts, which check that a receiver
     * does not also ask for dynamic dispatch.
     */
    private static final LibraryFactory<DynamicDispatchLibrary> DYNAMIC_DISPATCH_LIBRARY_ = LibraryFactory.resolve(DynamicDispatchLibrary.class);

    static {
        // Runs when this class is initialized and binds the export to MetaObjectCopy, so library
        // lookups for such receivers reach InteropLibraryExports.
        LibraryExport.register(MemoryDump.MetaObjectCopy.class, new InteropLibraryExports());
    }

    private MetaObjectCopyGen() {
    }

    @GeneratedBy(MemoryDump.MetaObjectCopy.class)
    private static final class InteropLibraryExports extends LibraryExport<InteropLibrary> {

        /**
         * Both variants are unadoptable nodes without fields, so one instance can serve every
         * receiver and call site without being attached to a parent node.
         */
        private static final InteropLibraryExports.Uncached UNCACHED = new Uncached();

        private static final InteropLibraryExports.Cached CACHE = new Cached();

        private InteropLibraryExports() {
            // Ties this export to InteropLibrary and to MetaObjectCopy as the receiver class.
            super(InteropLibrary.class, MemoryDump.MetaObjectCopy.class, false, false, 0);
        }

        @Override
        protected InteropLibrary createUncached(Object receiver) {
            assert receiver instanceof MemoryDump.MetaObjectCopy;
            // The receiver is only checked by the assertion, so every MetaObjectCopy gets the same
            // instance.
            return UNCACHED;
        }

        @Override
        protected InteropLibrary createCached(Object receiver) {
            assert receiver instanceof MemoryDump.MetaObjectCopy;
            // Returns the shared node instead of building one per call site; this works because
            // Cached keeps no per-receiver state.
            return CACHE;
        }

        @GeneratedBy(MemoryDump.MetaObjectCopy.class)
        private static final class Cached extends InteropLibrary implements UnadoptableNode {

            protected Cached() {
            }

            @Override
            public boolean accepts(Object receiver) {
                // A MetaObjectCopy that also named a dynamic dispatch target would clash with this
                // static export. With assertions off, only the instanceof test below runs.
                assert !(receiver instanceof MemoryDump.MetaObjectCopy) || ((DynamicDispatchLibrary) DYNAMIC_DISPATCH_LIBRARY_.getUncached()).dispatch(receiver) == null : "Invalid library export. Exported receiver with dynamic dispatch found but not expected.";
                // instanceof also accepts subclasses and yields false for null.
                return receiver instanceof MemoryDump.MetaObjectCopy;
            }

            @Override
            public boolean isMetaObject(Object receiver) {
                // This check runs only with assertions enabled; otherwise a foreign receiver fails
                // with ClassCastException at the cast.
                assert accepts(receiver) : "Invalid library usage. Library does not accept given receiver.";
                return ((MemoryDump.MetaObjectCopy) receiver).isMetaObject();
            }

            @Override
            public Object getMetaSimpleName(Object receiver) throws UnsupportedMessageException {
                assert accepts(receiver) : "Invalid library usage. Library does not accept given receiver.";
                // An UnsupportedMessageException thrown by MetaObjectCopy passes through
                // unchanged, and so does the returned name object.
                return ((MemoryDump.MetaObjectCopy) receiver).getMetaSimpleName();
            }

            @Override
            public Object getMetaQualifiedName(Object receiver) throws UnsupportedMessageException {
                assert accepts(receiver) : "Invalid library usage. Library does not accept given receiver.";
                return ((MemoryDump.MetaObjectCopy) receiver).getMetaQualifiedName();
            }

            @Override
            public boolean isMetaInstance(Object receiver, Object instance) throws UnsupportedMessageException {
                assert accepts(receiver) : "Invalid library usage. Library does not accept given receiver.";
                // The instance argument is handed over unchecked, so MetaObjectCopy decides how to
                // treat null or foreign values.
                return ((MemoryDump.MetaObjectCopy) receiver).isMetaInstance(instance);
            }

        }

        /**
         * DenyReplace stops this shared node from being replaced in place, which would otherwise
         * affect every holder of UNCACHED.
         */
        @GeneratedBy(MemoryDump.MetaObjectCopy.class)
        @DenyReplace
        private static final class Uncached extends InteropLibrary implements UnadoptableNode {

            protected Uncached() {
            }

            /**
             * TruffleBoundary keeps this slow path out of partially evaluated code; each uncached
             * message below carries the same mark.
             */
            @Override @CompilerDirectives.TruffleBoundary
            public boolean accepts(Object receiver) {
                assert !(receiver instanceof MemoryDump.MetaObjectCopy) || ((DynamicDispatchLibrary) DYNAMIC_DISPATCH_LIBRARY_.getUncached()).dispatch(receiver) == null : "Invalid library export. Exported receiver with dynamic dispatch found but not expected.";
                return receiver instanceof MemoryDump.MetaObjectCopy;
            }

            @Override @CompilerDirectives.TruffleBoundary
            public boolean isMetaObject(Object receiver) {
                assert accepts(receiver) : "Invalid library usage. Library does not accept given receiver.";
                return ((MemoryDump.MetaObjectCopy) receiver).isMetaObject();
            }

            @Override @CompilerDirectives.TruffleBoundary
            public Object getMetaSimpleName(Object receiver) throws UnsupportedMessageException {
                assert accepts(receiver) : "Invalid library usage. Library does not accept given receiver.";
                return ((MemoryDump.MetaObjectCopy) receiver).getMetaSimpleName();
            }

            @Override @CompilerDirectives.TruffleBoundary
            public Object getMetaQualifiedName(Object receiver) throws UnsupportedMessageException {
                assert accepts(receiver) : "Invalid library usage. Library does not accept given receiver.";
                return ((MemoryDump.MetaObjectCopy) receiver).getMetaQualifiedName();
            }

            @Override @CompilerDirectives.TruffleBoundary
            public boolean isMetaInstance(Object receiver, Object instance) throws UnsupportedMessageException {
                assert accepts(receiver) : "Invalid library usage. Library does not accept given receiver.";
                return ((MemoryDump.MetaObjectCopy) receiver).isMetaInstance(instance);
            }

        }
    }
}
