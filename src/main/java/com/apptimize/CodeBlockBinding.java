/*
 * A Binding whose value is the name of a code block method. Its JSON form adds a fourth key, set
 * to true, after the base fields.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

// A code block: the key and the name of the method to run
public class CodeBlockBinding extends Binding {
    private final String methodName;

    public CodeBlockBinding(String key, String methodName, boolean isDefault, AnyConditions anyConditions, AllConditions allConditions) {
        super(key, isDefault, anyConditions, allConditions);
        this.methodName = methodName;
    }

    public String getMethodName() {
        return methodName;
    }

    @Override
    public Object getValue() {
        // The method name is the bound value, so the base writeValue stores it under the value
        // key.
        return methodName;
    }

    @Override
    void writeValue(JSONObject json) throws JSONException {
        // The base fields are written first, and the code block marker after them.
        super.writeValue(json);
        json.put(keys[3], true);
    }
}
