/* Stands in for the Truffle API (written from its callers here, not the real one). */
package com.oracle.truffle.api.library;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class LibraryFactory<T extends Library> {

    private static final Map<Class<?>, LibraryFactory<?>> FACTORIES = new ConcurrentHashMap<>();

    private final Class<T> libraryClass;
    private final T uncached;
    private final T host;

    /**
     * @param uncached the library that dispatches each message on its receiver
     * @param host the library of the receivers that have no export: the host's values
     */
    public LibraryFactory(Class<T> libraryClass, T uncached, T host) {
        this.libraryClass = libraryClass;
        this.uncached = uncached;
        this.host = host;
        FACTORIES.put(libraryClass, this);
    }

    @SuppressWarnings("unchecked")
    public static <T extends Library> LibraryFactory<T> resolve(Class<T> libraryClass) {
        initialize(libraryClass.getName(), libraryClass.getClassLoader());
        return (LibraryFactory<T>) FACTORIES.get(libraryClass);
    }

    public T getUncached() {
        return uncached;
    }

    public T getUncached(Object receiver) {
        LibraryExport<T> export = export(receiver);
        return export == null ? host : export.createUncached(receiver);
    }

    public T create(Object receiver) {
        LibraryExport<T> export = export(receiver);
        // Receivers with no export get the host library; Truffle's also consults default exports.
        return export == null ? host : export.createCached(receiver);
    }

    private LibraryExport<T> export(Object receiver) {
        if (receiver == null) {
            return null;
        }
        Class<?> receiverClass = receiver.getClass();
        LibraryExport<T> export = LibraryExport.find(libraryClass, receiverClass);
        if (export == null && receiverClass.isAnnotationPresent(ExportLibrary.class)) {
            // the generated export registers itself when its class is initialized
            initialize(receiverClass.getPackageName() + "." + receiverClass.getSimpleName() + "Gen", receiverClass.getClassLoader());
            export = LibraryExport.find(libraryClass, receiverClass);
        }
        return export;
    }

    private static void initialize(String className, ClassLoader loader) {
        try {
            Class.forName(className, true, loader);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException("No library export " + className, e);
        }
    }
}
