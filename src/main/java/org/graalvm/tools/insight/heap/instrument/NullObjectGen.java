/*
 * Connects Truffle interop to HeapObject.NullObject, so that asking interop whether such a
 * receiver is null calls the receiver's own isNull method. The static initializer registers the
 * export when the class loads. The export then returns one shared cached instance and one shared
 * uncached instance. Both accept only NullObject instances, cast the receiver and delegate isNull,
 * and since neither is adopted into a node tree, each singleton serves every call site.
 */
package org.graalvm.tools.insight.heap.instrument;

import com.oracle.truffle.api.CompilerDirectives;
import com.oracle.truffle.api.dsl.GeneratedBy;
import com.oracle.truffle.api.interop.InteropLibrary;
import com.oracle.truffle.api.library.DynamicDispatchLibrary;
import com.oracle.truffle.api.library.LibraryExport;
import com.oracle.truffle.api.library.LibraryFactory;
import com.oracle.truffle.api.nodes.DenyReplace;
import com.oracle.truffle.api.nodes.UnadoptableNode;

@GeneratedBy(HeapObject.NullObject.class)
final class NullObjectGen {

    /**
     * Resolved once and used only inside assertions.
     */
    private static final LibraryFactory<DynamicDispatchLibrary> DYNAMIC_DISPATCH_LIBRARY_ = LibraryFactory.resolve(DynamicDispatchLibrary.class);

    static {
        // Until this runs, library lookups have no export registered for NullObject.
        LibraryExport.register(HeapObject.NullObject.class, new InteropLibraryExports());
    }

    private NullObjectGen() {
    }

    @GeneratedBy(HeapObject.NullObject.class)
    private static final class InteropLibraryExports extends LibraryExport<InteropLibrary> {

        private static final InteropLibraryExports.Uncached UNCACHED = new Uncached();

        private static final InteropLibraryExports.Cached CACHE = new Cached();

        private InteropLibraryExports() {
            super(InteropLibrary.class, HeapObject.NullObject.class, false, false, 0);
        }

        @Override
        protected InteropLibrary createUncached(Object receiver) {
            assert receiver instanceof HeapObject.NullObject;
            // Every receiver gets the same stateless singleton; the assertion restates that the
            // lookup already matched the receiver class.
            return UNCACHED;
        }

        @Override
        protected InteropLibrary createCached(Object receiver) {
            assert receiver instanceof HeapObject.NullObject;
            return CACHE;
        }

        @GeneratedBy(HeapObject.NullObject.class)
        private static final class Cached extends InteropLibrary implements UnadoptableNode {

            protected Cached() {
            }

            @Override
            public boolean accepts(Object receiver) {
                // Acceptance is a plain type test. The assertion fails if a NullObject receiver
                // also names a dynamic dispatch target, because this export assumes the receiver's
                // class alone selects it.
                assert !(receiver instanceof HeapObject.NullObject) || ((DynamicDispatchLibrary) DYNAMIC_DISPATCH_LIBRARY_.getUncached()).dispatch(receiver) == null : "Invalid library export. Exported receiver with dynamic dispatch found but not expected.";
                return receiver instanceof HeapObject.NullObject;
            }

            @Override
            public boolean isNull(Object receiver) {
                assert accepts(receiver) : "Invalid library usage. Library does not accept given receiver.";
                // The cast holds only because accepts checked the type first.
                return ((HeapObject.NullObject) receiver).isNull();
            }

        }

        @GeneratedBy(HeapObject.NullObject.class)
        @DenyReplace
        private static final class Uncached extends InteropLibrary implements UnadoptableNode {

            protected Uncached() {
            }

            /**
             * TruffleBoundary keeps these uncached calls out of compiled code.
             */
            @Override @CompilerDirectives.TruffleBoundary
            public boolean accepts(Object receiver) {
                assert !(receiver instanceof HeapObject.NullObject) || ((DynamicDispatchLibrary) DYNAMIC_DISPATCH_LIBRARY_.getUncached()).dispatch(receiver) == null : "Invalid library export. Exported receiver with dynamic dispatch found but not expected.";
                return receiver instanceof HeapObject.NullObject;
            }

            @Override @CompilerDirectives.TruffleBoundary
            public boolean isNull(Object receiver) {
                assert accepts(receiver) : "Invalid library usage. Library does not accept given receiver.";
                return ((HeapObject.NullObject) receiver).isNull();
            }

        }
    }
}
