/*
 * Calls enter on every step in list order and returns false for each node; StepExitVisitor undoes
 * them in reverse order.
 */
package com.apptimize;

// Computes the builder's steps for a node before it is visited
class StepEntryVisitor extends BaseVisitor {
    private final ChainBuilder builder;

    StepEntryVisitor(ChainBuilder builder) {
        this.builder = builder;
    }

    @Override
    public boolean accept(Node node) {
        for (WalkStep<?, ?> step : builder.steps) {
            step.enter(node);
        }
        return false;
    }
}
