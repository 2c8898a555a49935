/*
 * Adds names to the caller's set during a walk. The Gate, ConditionEvaluator and LongSetCondition
 * fields are shared with the other steps and must be set before the walk starts.
 */
package com.apptimize;

import java.util.Set;

// Collects the names of tests whose conditions hold but whose range leaves the user out (no set: none)
class GateNamesFilter extends AcceptAllVisitor {
    private final Set<String> names;
    ConditionEvaluator sampler;
    LongSetCondition limiter;
    Gate gate;

    GateNamesFilter(Set<String> names) {
        this.names = names;
    }

    @Override
    public boolean accept(TestDefinition test) {
        // A name is added only when no forced ids apply, the user is not sampled out, and the gate
        // returned false. The method always returns true, so the walk goes on.
        if (names != null && !limiter.hasIds() && !sampler.isSampled() && !gate.isOpen()) {
            names.add(test.getName());
        }
        return true;
    }
}
