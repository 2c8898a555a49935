/*
 * Implementations write their own definition into a condition's JSON and supply the value to
 * compare. onValueMissing does nothing unless it is overridden.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

// Where a condition takes its actual value from
interface ValueSource {
    void writeTo(JSONObject json) throws JSONException;

    // true when the value is a dotted version (compared part by part)
    boolean isVersion(TargetingSnapshot store);

    Object getValue(TargetingSnapshot store);

    default void onValueMissing() {
    }
}
