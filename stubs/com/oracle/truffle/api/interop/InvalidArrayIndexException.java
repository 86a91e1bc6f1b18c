/* Stands in for the Truffle API (written from its callers here, not the real one). */
package com.oracle.truffle.api.interop;

public final class InvalidArrayIndexException extends InteropException {

    /**
     * Keeps the index only in the message.
     */
    private InvalidArrayIndexException(long index) {
        super("Invalid array index: " + index);
    }

    public static InvalidArrayIndexException create(long index) {
        return new InvalidArrayIndexException(index);
    }
}
