/*
 * Exposes the two lists of trigger conditions that a node carries, so they can be evaluated.
 */
package com.apptimize;

import java.util.List;

// A metadata node with its two condition lists (see ConditionEvaluator)
public interface ConditionOwner {
    List<TriggerCondition> getAnyConditions();

    List<TriggerCondition> getAllConditions();
}
