/*
 * A variant whose value is a PayloadBundle; writeValue stores the bundle's own JSON form in the
 * object Variant builds.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

// A variant carrying a payload of changes
public class ContainerBinding extends Variant {
    private final PayloadBundle config;

    public ContainerBinding(PayloadBundle config, AnyConditions anyConditions, AllConditions allConditions) {
        super(anyConditions, allConditions);
        this.config = config;
    }

    public PayloadBundle getConfig() {
        return config;
    }

    @Override
    void writeValue(JSONObject json) throws JSONException {
        // Slot 1 of Variant's keys holds this subclass's payload JSON.
        json.put(keys[1], config.toJson());
    }
}
