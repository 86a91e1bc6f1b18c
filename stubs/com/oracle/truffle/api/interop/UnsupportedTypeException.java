/* Stands in for the Truffle API (written from its callers here, not the real one). */
package com.oracle.truffle.api.interop;

import java.util.Arrays;

public final class UnsupportedTypeException extends InteropException {

    /**
     * Keeps the values only in the message.
     */
    private UnsupportedTypeException(Object[] values, String hint) {
        super(hint + ": " + Arrays.toString(values));
    }

    public static UnsupportedTypeException create(Object[] values, String hint) {
        return new UnsupportedTypeException(values, hint);
    }
}
