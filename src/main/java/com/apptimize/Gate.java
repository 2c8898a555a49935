/*
 * Works as a step of a walk over TestDefinition nodes: compute gives the enrollment answer for
 * each test visited, and isOpen hands that answer, through getValue, to other visitors that share
 * this instance.
 */
package com.apptimize;

// Whether the user is enrolled in the test being walked: a forced test id list decides alone,
// else the test's conditions must hold and the user's bucket fall in its range
class Gate extends WalkStep<TestDefinition, Boolean> {
    BucketFilter bucketFilter;
    ConditionEvaluator sampler;
    LongSetCondition limiter;

    Gate() {
        super(TestDefinition.class, false);
    }

    @Override
    protected Boolean compute(TestDefinition test) {
        if (limiter.hasIds()) {
            return limiter.isMatch();
        }
        // Without forced ids, a sampled-out user is never enrolled, and otherwise the test's
        // bucket range decides.
        return !sampler.isSampled() && bucketFilter.inRange(test);
    }

    boolean isOpen() {
        return getValue();
    }
}
