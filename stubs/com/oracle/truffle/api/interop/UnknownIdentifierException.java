/* Stands in for the Truffle API (written from its callers here, not the real one). */
package com.oracle.truffle.api.interop;

public final class UnknownIdentifierException extends InteropException {

    /**
     * Keeps the identifier only in the message.
     */
    private UnknownIdentifierException(String identifier) {
        super("Unknown identifier: " + identifier);
    }

    public static UnknownIdentifierException create(String identifier) {
        return new UnknownIdentifierException(identifier);
    }
}
