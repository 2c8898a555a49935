/*
 * A visitor that reports whether the matcher accepts any child of the node, stopping at the first
 * child it accepts.
 */
package com.apptimize;

public class ChildSearch extends BaseVisitor {
    private final Visitor matcher;

    public ChildSearch(Visitor matcher) {
        this.matcher = matcher;
    }

    @Override
    public boolean accept(Node node) {
        // Only direct children are tried; a node without children gives false.
        for (Node child : node.getChildren()) {
            if (child.accept(matcher)) {
                return true;
            }
        }
        return false;
    }
}
