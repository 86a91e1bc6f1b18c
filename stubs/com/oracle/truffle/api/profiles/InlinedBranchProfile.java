/* Stands in for the Truffle API (written from its callers here, not the real one).
 * Inert: a branch profile only guides a compiler. */
package com.oracle.truffle.api.profiles;

import com.oracle.truffle.api.dsl.InlineSupport;
import com.oracle.truffle.api.nodes.Node;

public final class InlinedBranchProfile {

    private static final InlinedBranchProfile UNCACHED = new InlinedBranchProfile();

    private InlinedBranchProfile() {
    }

    public static InlinedBranchProfile inline(InlineSupport.InlineTarget target) {
        return new InlinedBranchProfile();
    }

    public static InlinedBranchProfile getUncached() {
        return UNCACHED;
    }

    public void enter(Node node) {
    }
}
