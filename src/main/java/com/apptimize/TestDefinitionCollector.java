/*
 * A visitor that appends every TestDefinition it is offered to the caller's list, in the order the
 * walk reaches them.
 */
package com.apptimize;

import java.util.List;

class TestDefinitionCollector extends AcceptAllVisitor {
    private final List<TestDefinition> result;

    TestDefinitionCollector(ExperimentSpec spec, List<TestDefinition> result) {
        this.result = result;
    }

    @Override
    public boolean accept(TestDefinition element) {
        result.add(element);
        return true;
    }
}
