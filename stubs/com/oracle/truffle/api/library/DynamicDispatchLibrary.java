/* Stands in for the Truffle API (written from its callers here, not the real one). */
package com.oracle.truffle.api.library;

/** Nothing here dispatches dynamically: every receiver answers null. */
public final class DynamicDispatchLibrary extends Library {

    static final LibraryFactory<DynamicDispatchLibrary> FACTORY;

    static {
        DynamicDispatchLibrary library = new DynamicDispatchLibrary();
        FACTORY = new LibraryFactory<>(DynamicDispatchLibrary.class, library, library);
    }

    private DynamicDispatchLibrary() {
    }

    @Override
    public boolean accepts(Object receiver) {
        return true;
    }

    public Class<?> dispatch(Object receiver) {
        return null;
    }
}
