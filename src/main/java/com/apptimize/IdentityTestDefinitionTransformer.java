package com.apptimize;

class IdentityTestDefinitionTransformer extends Rules<TestDefinition, TestDefinition> {

    public IdentityTestDefinitionTransformer() {
        super(TestDefinition.class, null);
    }

    @Override
    protected TestDefinition compute(TestDefinition arg) {
        return arg;
    }

}
