/*
 * A visitor that places the test with the given id in the caller's reference.
 */
package com.apptimize;

import java.util.concurrent.atomic.AtomicReference;

// Stops the walk at the test with the given id
class TestDefinitionFinder extends BaseVisitor {
    private final long id;
    private final AtomicReference<TestDefinition> result;

    TestDefinitionFinder(ExperimentSpec spec, long id, AtomicReference<TestDefinition> result) {
        this.id = id;
        this.result = result;
    }

    @Override
    public boolean accept(Node node) {
        // The first match ends the walk, so when two tests share an id the reference holds the
        // earlier one; with no match, it keeps whatever it held before.
        if (node instanceof TestDefinition && ((TestDefinition) node).getTestId() == id) {
            result.set((TestDefinition) node);
            return true;
        }
        return false;
    }
}
