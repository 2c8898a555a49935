package com.apptimize;

import java.util.Set;

/**
 * use to determine if a long testId is a member
 * of a configured set of longs provided during construction.
 */
public class LongSetCondition extends WalkStep<TestDefinition, Boolean> {

    private final Set<Long> ids;

    public LongSetCondition(Set<Long> ids) {
        super(TestDefinition.class, false);
        this.ids = ids;
    }

    public boolean isMatch() {
        return this.getValue();
    }

    public boolean hasIds() {
        return !this.ids.isEmpty();
    }

    @Override
    protected Boolean compute(TestDefinition arg) {
        return this.ids.contains(arg.getTestId());
    }

}
