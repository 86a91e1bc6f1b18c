/* Stands in for the Truffle API (written from its callers here, not the real one). */
package com.oracle.truffle.api.interop;

public final class UnsupportedMessageException extends InteropException {

    private UnsupportedMessageException() {
        super("Unsupported message");
    }

    public static UnsupportedMessageException create() {
        return new UnsupportedMessageException();
    }
}
