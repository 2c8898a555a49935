/*
 * Passes each TestDefinition through unchanged, and holds null as its value before any step runs.
 */
package com.apptimize;

class IdentityTestDefinitionTransformer extends WalkStep<TestDefinition, TestDefinition> {

    public IdentityTestDefinitionTransformer() {
        super(TestDefinition.class, null);
    }

    @Override
    protected TestDefinition compute(TestDefinition arg) {
        return arg;
    }

}
