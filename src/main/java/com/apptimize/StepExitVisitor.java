/*
 * Calls leave on the steps from last to first, the reverse of StepEntryVisitor, so the steps
 * unwind like a stack; returns false.
 */
package com.apptimize;

// Restores the builder's steps once a node and its children are done
class StepExitVisitor extends BaseVisitor {
    private final ChainBuilder builder;

    StepExitVisitor(ChainBuilder builder) {
        this.builder = builder;
    }

    @Override
    public boolean accept(Node node) {
        for (int i = builder.steps.size() - 1; i >= 0; i--) {
            builder.steps.get(i).leave(node);
        }
        return false;
    }
}
