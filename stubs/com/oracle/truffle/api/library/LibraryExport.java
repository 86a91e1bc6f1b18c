/* Stands in for the Truffle API (written from its callers here, not the real one). */
package com.oracle.truffle.api.library;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public abstract class LibraryExport<T extends Library> {

    private static final Map<Class<?>, List<LibraryExport<?>>> EXPORTS = new ConcurrentHashMap<>();

    private final Class<? extends T> library;

    /**
     * The receiver class, default flag, aot flag and priority are ignored here. Truffle's export
     * keeps these values.
     */
    protected LibraryExport(Class<? extends T> library, Class<?> receiverClass, boolean defaultExport, boolean aot, int priority) {
        this.library = library;
    }

    protected abstract T createUncached(Object receiver);

    protected abstract T createCached(Object receiver);

    public static void register(Class<?> receiverClass, LibraryExport<?>... exports) {
        EXPORTS.computeIfAbsent(receiverClass, c -> new CopyOnWriteArrayList<>()).addAll(List.of(exports));
    }

    @SuppressWarnings("unchecked")
    static <T extends Library> LibraryExport<T> find(Class<T> library, Class<?> receiverClass) {
        for (LibraryExport<?> export : EXPORTS.getOrDefault(receiverClass, List.of())) {
            if (export.library == library) {
                return (LibraryExport<T>) export;
            }
        }
        return null;
    }
}
