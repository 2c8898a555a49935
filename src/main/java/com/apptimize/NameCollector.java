/*
 * Gathers the names of visited test definitions into a set, filtered by the user limiter when it
 * has ids and otherwise by the sampler.
 */
package com.apptimize;

import java.util.HashSet;
import java.util.Set;

class NameCollector extends AcceptAllVisitor {

    // collected test names
    private final Set<String> names;
    // test sampler
    private final ConditionEvaluator sampler;
    // user limiter
    private final LongSetCondition limiter;


    public NameCollector(ConditionEvaluator sampler, LongSetCondition limiter) {
        this.names = new HashSet<>();
        this.sampler = sampler;
        this.limiter = limiter;
    }

    Set<String> getNames() {
        return names;
    }

    /**
     * When the limiter has ids, a name is added only on a match, and the sampler is consulted only
     * if the debug flag is set. Otherwise a name is added when the sampler reports the test as not
     * sampled.
     */
    @Override
    public boolean accept(TestDefinition def) {
        boolean flag = RequestRecord.debug;
        if (limiter.hasIds()) {
            if (!limiter.isMatch()) {
                return true;
            }
            names.add(def.getName());
            if (!flag)
                return true;
        }
        if (!sampler.isSampled()) {
            names.add(def.getName());
        }
        return true;
    }
}
