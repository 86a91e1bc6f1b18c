/* Stands in for the Truffle API (written from its callers here, not the real one). */
package com.oracle.truffle.api;

public final class CompilerDirectives {

    private CompilerDirectives() {
    }

    public @interface TruffleBoundary {
    }

    /**
     * Takes no dimensions, unlike Truffle's.
     */
    public @interface CompilationFinal {
    }
}
