/* Stands in for the Truffle API (written from its callers here, not the real one). */
package com.oracle.truffle.api.nodes;

public interface UnadoptableNode {
}
