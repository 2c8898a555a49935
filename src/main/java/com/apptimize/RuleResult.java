/*
 * Turns the three rule states into flags; only SAMPLED, ACTIVE and ENABLED count as true.
 */
package com.apptimize;

public class RuleResult {
    final boolean sampled;
    final boolean active;
    final boolean visible;

    RuleResult(SampleState sampled, ActiveState active, EnabledState enabled) {
        this.sampled = sampled == SampleState.SAMPLED;
        this.active = active == ActiveState.ACTIVE;
        this.visible = enabled == EnabledState.ENABLED;
    }

    /**
     * The default is unsampled, inactive and visible.
     */
    static RuleResult defaultResult() {
        return new RuleResult(SampleState.UNSAMPLED, ActiveState.INACTIVE, EnabledState.ENABLED);
    }
}
