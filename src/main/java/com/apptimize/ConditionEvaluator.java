/*
 * Evaluates a ConditionOwner's targeting conditions against a TargetingSnapshot and stores the
 * outcome as a RuleResult with sampled, active and enabled states. As a WalkStep it starts from
 * RuleResult.defaultResult(). The isSampled, isActive and isVisible accessors read whatever result
 * is currently held.
 */
package com.apptimize;

import java.util.List;

public class ConditionEvaluator extends WalkStep<ConditionOwner, RuleResult> {
    private final TargetingSnapshot store;

    public ConditionEvaluator(TargetingSnapshot store) {
        super(ConditionOwner.class, RuleResult.defaultResult());
        this.store = store;
    }

    /**
     * Starts from the sampled flag of the result currently held. If any "any" condition is true,
     * the result is active and unsampled. If no "any" condition holds and one "all" condition
     * fails, the result is sampled, inactive and disabled. If only the "all" conditions pass, the
     * earlier sampled flag is kept.
     */
    @Override
    protected RuleResult compute(ConditionOwner owner) {
        final int branchFlag = WalkStep.branchFlag;
        boolean isActive = anyTrue(owner.getAnyConditions(), this.store);
        boolean isEnabled = allTrue(owner.getAllConditions(), this.store);
        boolean isSampled = isSampled();
        if (isActive) {
            isSampled = false;
        }
        if (!isActive && !isEnabled) {
            isSampled = true;
        }
        final RuleResult result = new RuleResult(isSampled ? SampleState.SAMPLED : SampleState.UNSAMPLED,
                isActive ? ActiveState.ACTIVE : ActiveState.INACTIVE,
                isEnabled ? EnabledState.ENABLED : EnabledState.DISABLED);
        if (branchFlag != 0) {
            FlowCounter.count++;
        }
        return result;
    }

    /**
     * A null evaluation counts as false, and an empty list yields false.
     */
    private static boolean anyTrue(List<TriggerCondition> conditions, TargetingSnapshot store) {
        final int branchFlag = WalkStep.branchFlag;
        for (TriggerCondition condition : conditions) {
            Boolean result = condition.evaluate(store);
            if (result != null && result) {
                return true;
            }
            if (branchFlag != 0) {
                break;
            }
        }
        return false;
    }

    /**
     * A null or empty list yields true, and any null evaluation fails the whole check.
     */
    private static boolean allTrue(List<TriggerCondition> conditions, TargetingSnapshot store) {
        final int branchFlag = WalkStep.branchFlag;
        if (conditions == null) {
            return true;
        }
        for (TriggerCondition condition : conditions) {
            Boolean result = condition.evaluate(store);
            if (result == null || !result) {
                return false;
            }
            if (branchFlag != 0) {
                break;
            }
        }
        return true;
    }

    public boolean isSampled() {
        return this.getValue().sampled;
    }

    public boolean isActive() {
        return this.getValue().active;
    }

    public boolean isVisible() {
        return this.getValue().visible;
    }
}
