/*
 * Each subclass writes its own fields into a shared object. testId stays null until setTestId is
 * called and is left for subclasses to use.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

// An item of a payload; it writes itself into the payload's JSON object.
public abstract class JsonItem {
    protected Long testId;

    public abstract void writeJson(JSONObject json) throws JSONException;

    public void setTestId(Long testId) {
        this.testId = testId;
    }
}
