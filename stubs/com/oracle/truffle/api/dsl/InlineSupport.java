/* Stands in for the Truffle API (written from its callers here, not the real one).
 * Inert: inlined state only guides a compiler. */
package com.oracle.truffle.api.dsl;

import java.lang.invoke.MethodHandles;

public final class InlineSupport {

    private InlineSupport() {
    }

    public @interface UnsafeAccessedField {
    }

    public static final class StateField {

        private StateField() {
        }

        public static StateField create(MethodHandles.Lookup lookup, String field) {
            return new StateField();
        }

        /**
         * Returns itself, where Truffle's returns a narrowed copy.
         */
        public StateField subUpdater(int offset, int length) {
            return this;
        }
    }

    public static final class InlineTarget {

        private InlineTarget() {
        }

        public static InlineTarget create(Class<?> type, StateField... fields) {
            return new InlineTarget();
        }
    }
}
