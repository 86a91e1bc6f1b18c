/* Stands in for the Truffle API (written from its callers here, not the real one). */
package com.oracle.truffle.api.interop;

public abstract class InteropException extends Exception {

    InteropException(String message) {
        super(message);
    }
}
