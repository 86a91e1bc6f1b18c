/* Stands in for the Truffle API (written from its callers here, not the real one). */
package com.oracle.truffle.api.library;

import com.oracle.truffle.api.nodes.Node;

public abstract class Library extends Node {

    public abstract boolean accepts(Object receiver);
}
