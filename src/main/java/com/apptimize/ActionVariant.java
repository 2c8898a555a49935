/*
 * A Variant that must also supply its actions as a PayloadBundle; its condition lists go unchanged
 * to Variant.
 */
package com.apptimize;

// A variant whose actions are stamped with the id of its test
public abstract class ActionVariant extends Variant {
    ActionVariant(AnyConditions anyConditions, AllConditions allConditions) {
        super(anyConditions, allConditions);
    }

    abstract PayloadBundle getActions();
}
