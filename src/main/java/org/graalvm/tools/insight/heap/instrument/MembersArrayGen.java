/*
 * Exposes MemoryDump.MembersArray to Truffle interop as an array by registering an InteropLibrary
 * export when this class is initialized. Unlike the two exports above, each cached library is a
 * fresh node that owns one bit of profile state. Its readArrayElement hands that node and the
 * branch profile stored in the bit to MembersArray.readArrayElement, so the profile is kept per
 * call site. The uncached library passes the stateless uncached profile instead. The other three
 * messages forward directly to the receiver.
 */
package org.graalvm.tools.insight.heap.instrument;

import com.oracle.truffle.api.CompilerDirectives;
import com.oracle.truffle.api.dsl.GeneratedBy;
import com.oracle.truffle.api.dsl.InlineSupport;
import com.oracle.truffle.api.interop.InteropLibrary;
import com.oracle.truffle.api.interop.InvalidArrayIndexException;
import com.oracle.truffle.api.interop.UnsupportedMessageException;
import com.oracle.truffle.api.library.DynamicDispatchLibrary;
import com.oracle.truffle.api.library.LibraryExport;
import com.oracle.truffle.api.library.LibraryFactory;
import com.oracle.truffle.api.nodes.DenyReplace;
import com.oracle.truffle.api.nodes.Node;
import com.oracle.truffle.api.nodes.UnadoptableNode;
import com.oracle.truffle.api.profiles.InlinedBranchProfile;

import java.lang.invoke.MethodHandles;

@GeneratedBy(MemoryDump.MembersArray.class)
@SuppressWarnings("unused")
final class MembersArrayGen {

    /**
     * Used only in the accepts assertions, to make sure a MembersArray receiver returns no
     * DynamicDispatchLibrary target.
     */
    private static final LibraryFactory<DynamicDispatchLibrary> DYNAMIC_DISPATCH_LIBRARY_ = LibraryFactory.resolve(
                    DynamicDispatchLibrary.class);
    static {
        // Runs once, when this class is initialized, and links MembersArray to the factory below.
        LibraryExport.register(MemoryDump.MembersArray.class, new InteropLibraryExports());
    }

    private MembersArrayGen() {
    }

    @GeneratedBy(MemoryDump.MembersArray.class)
    @SuppressWarnings("unused")
    private static final class InteropLibraryExports extends LibraryExport<InteropLibrary> {

        private InteropLibraryExports() {
            super(InteropLibrary.class, MemoryDump.MembersArray.class, false, false, 0);
        }

        @Override
        protected InteropLibrary createUncached(Object receiver) {
            assert receiver instanceof MemoryDump.MembersArray;
            // Returns a new Uncached on each request; it holds no state, so every instance behaves
            // the same.
            return new Uncached();
        }

        @Override
        protected InteropLibrary createCached(Object receiver) {
            assert receiver instanceof MemoryDump.MembersArray;
            // Returns a new Cached on each request, because each one keeps its own profile state
            // in state_0_; a single shared instance would merge the profiles of different call
            // sites.
            return new Cached();
        }

        /**
         * Not an UnadoptableNode: it has to be inserted into the caller's node tree, and the
         * assertAdopted checks in its messages enforce that, because the inlined profile state
         * lives in this node.
         */
        @GeneratedBy(MemoryDump.MembersArray.class)
        @SuppressWarnings({"unused", "static-method"})
        private static final class Cached extends InteropLibrary {

            // Bit 0 holds the state of INLINED_EXCEPTION_. CompilationFinal lets compiled code
            // treat the value as a constant, and UnsafeAccessedField marks that the field is
            // reached through the StateField updater below rather than directly.
            @CompilerDirectives.CompilationFinal @InlineSupport.UnsafeAccessedField private int state_0_;

            protected Cached() {
            }

            @Override
            public boolean accepts(Object receiver) {
                assert !(receiver instanceof MemoryDump.MembersArray) || ((DynamicDispatchLibrary) DYNAMIC_DISPATCH_LIBRARY_.getUncached()).dispatch(receiver) == null : "Invalid library export. Exported receiver with dynamic dispatch found but not expected.";
                return receiver instanceof MemoryDump.MembersArray;
            }

            @Override
            public boolean hasArrayElements(Object receiver) {
                assert accepts(receiver) : "Invalid library usage. Library does not accept given receiver.";
                // With assertions on, this fails if this library node was used without being
                // adopted into a node tree.
                assert assertAdopted();
                return ((MemoryDump.MembersArray) receiver).hasArrayElements();
            }

            @Override
            public long getArraySize(Object receiver) throws UnsupportedMessageException {
                assert accepts(receiver) : "Invalid library usage. Library does not accept given receiver.";
                assert assertAdopted();
                return ((MemoryDump.MembersArray) receiver).getArraySize();
            }

            @Override
            public boolean isArrayElementReadable(Object receiver, long index) {
                assert accepts(receiver) : "Invalid library usage. Library does not accept given receiver.";
                assert assertAdopted();
                return ((MemoryDump.MembersArray) receiver).isArrayElementReadable(index);
            }

            @Override
            public Object readArrayElement(Object receiver, long index) throws UnsupportedMessageException, InvalidArrayIndexException {
                assert accepts(receiver) : "Invalid library usage. Library does not accept given receiver.";
                assert assertAdopted();
                MemoryDump.MembersArray membersArray_ = (MemoryDump.MembersArray) receiver;
                // The library node itself is passed as the node that owns the profile state, so
                // the profile reads and writes state_0_ of this instance.
                Node node__ = (this);
                InlinedBranchProfile inlinedBranchProfile__ = (INLINED_EXCEPTION_);
                return membersArray_.readArrayElement(index, node__, inlinedBranchProfile__);
            }

            // Builds an updater for state_0_ from this class's lookup; subUpdater(0, 1) gives the
            // profile one bit starting at bit 0.
            private static final InlineSupport.StateField STATE_0_ReadArrayElementNode__UPDATER = InlineSupport.StateField.create(MethodHandles.lookup(), "state_0_");
            // A single static profile object serves all Cached instances; it keeps no state of its
            // own and reaches each instance's bit through the node passed at the call.
            private static final InlinedBranchProfile INLINED_EXCEPTION_ = InlinedBranchProfile.inline(InlineSupport.InlineTarget.create(InlinedBranchProfile.class,
                            STATE_0_ReadArrayElementNode__UPDATER.subUpdater(0, 1)));
        }

        /**
         * Slow-path variant: it has no fields, every method is a TruffleBoundary, and DenyReplace
         * prevents the node from being rewritten.
         */
        @GeneratedBy(MemoryDump.MembersArray.class)
        @SuppressWarnings({"unused", "static-method"})
        @DenyReplace
        private static final class Uncached extends InteropLibrary implements UnadoptableNode {

            protected Uncached() {
            }

            @Override
            @CompilerDirectives.TruffleBoundary
            public boolean accepts(Object receiver) {
                assert !(receiver instanceof MemoryDump.MembersArray) || ((DynamicDispatchLibrary) DYNAMIC_DISPATCH_LIBRARY_.getUncached()).dispatch(receiver) == null : "Invalid library export. Exported receiver with dynamic dispatch found but not expected.";
                return receiver instanceof MemoryDump.MembersArray;
            }

            @Override
            @CompilerDirectives.TruffleBoundary
            public boolean hasArrayElements(Object receiver) {
                assert accepts(receiver) : "Invalid library usage. Library does not accept given receiver.";
                // No assertAdopted here: this variant is an UnadoptableNode and is never inserted
                // into a tree.
                return ((MemoryDump.MembersArray) receiver).hasArrayElements();
            }

            @Override
            @CompilerDirectives.TruffleBoundary
            public long getArraySize(Object receiver) throws UnsupportedMessageException {
                assert accepts(receiver) : "Invalid library usage. Library does not accept given receiver.";
                return ((MemoryDump.MembersArray) receiver).getArraySize();
            }

            @Override
            @CompilerDirectives.TruffleBoundary
            public boolean isArrayElementReadable(Object receiver, long index) {
                assert accepts(receiver) : "Invalid library usage. Library does not accept given receiver.";
                return ((MemoryDump.MembersArray) receiver).isArrayElementReadable(index);
            }

            @Override
            @CompilerDirectives.TruffleBoundary
            public Object readArrayElement(Object receiver, long index) throws InvalidArrayIndexException {
                assert accepts(receiver) : "Invalid library usage. Library does not accept given receiver.";
                MemoryDump.MembersArray membersArray_ = (MemoryDump.MembersArray) receiver;
                Node node__ = (this);
                // The uncached profile keeps no state, so MembersArray.readArrayElement runs the
                // same code path without per-site profiling; this node is still passed to fill the
                // node argument.
                InlinedBranchProfile inlinedBranchProfile__ = (InlinedBranchProfile.getUncached());
                return membersArray_.readArrayElement(index, node__, inlinedBranchProfile__);
            }
        }
    }
}
