/*
 * A walk step that computes the user's bucket for a RuleSet through its BucketingChainBuilder.
 * inRange then uses that bucket to decide whether a test's range takes the user.
 */
package com.apptimize;

// The user's bucket in the RuleSet being walked (null: none could be computed)
class BucketFilter extends WalkStep<RuleSet, Integer> {
    /**
     * Must be set before the walk computes a value, or compute throws NullPointerException.
     */
    BucketingChainBuilder builder;

    BucketFilter() {
        super(RuleSet.class, null);
    }

    @Override
    protected Integer compute(RuleSet ruleSet) {
        return builder.bucketFor(ruleSet);
    }

    // A test without a range takes every user; one with a range takes the users bucketed into it
    boolean inRange(TestDefinition test) {
        // A negative range start marks a test that has no range.
        if (test.getRangeStart() < 0) {
            return true;
        }
        Integer bucket = getValue();
        // The start is inclusive and the end exclusive: a range of 10 to 20 takes bucket 10 but
        // not bucket 20, and a null bucket is never in range.
        return bucket != null && test.getRangeStart() <= bucket && bucket < test.getRangeEnd();
    }
}
