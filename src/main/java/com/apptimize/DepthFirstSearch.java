/*
 * Sets right after the super call, because the ChildSearch needs this link and Java cannot pass
 * this into a super call.
 */
package com.apptimize;

public class DepthFirstSearch extends ChainLink {
    public DepthFirstSearch(Visitor v) {
        super(v, null);
        this.right = new ChildSearch(this);
    }
}
