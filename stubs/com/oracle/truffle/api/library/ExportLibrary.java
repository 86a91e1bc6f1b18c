/* Stands in for the Truffle API (written from its callers here, not the real one). */
package com.oracle.truffle.api.library;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface ExportLibrary {
    Class<? extends Library> value();
}
