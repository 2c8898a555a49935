/*
 * A ChainBuilder that carries the app key and user id that RuleSet bucketing needs.
 */
package com.apptimize;

// A ChainBuilder that knows the ids a user is bucketed by
class BucketingChainBuilder extends ChainBuilder {
    final String appKey;
    final String userId;

    BucketingChainBuilder(String appKey, String userId, Visitor visitor) {
        super(visitor);
        this.appKey = appKey;
        this.userId = userId;
    }

    // The user's bucket in a RuleSet: by the customer user id when one is set, else by the app key
    Integer bucketFor(RuleSet ruleSet) {
        // Passes both ids through unchanged; RuleSet.computeBucket makes the choice between them.
        return ruleSet.computeBucket(appKey, userId);
    }
}
