/*
 * Passes each child of a node to the builder and reports whether any child was accepted.
 */
package com.apptimize;

// Walks a node's children with the whole builder
class ChildVisitor extends BaseVisitor {
    private final ChainBuilder builder;

    ChildVisitor(ChainBuilder builder) {
        this.builder = builder;
    }

    @Override
    public boolean accept(Node node) {
        boolean result = false;
        for (Node child : node.getChildren()) {
            // The non-short-circuit or means every child is visited, even after one has returned
            // true.
            result |= child.accept(builder);
        }
        return result;
    }
}
