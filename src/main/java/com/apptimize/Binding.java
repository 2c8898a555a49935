/*
 * Base for variants that bind a value to a key. Subclasses supply the value, and writeValue stores
 * the key, the value and the default flag under the inherited keys.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

// A variant that gives a value to a variable or code block key
public abstract class Binding extends Variant {
    private final String key;
    private final boolean isDefault;

    Binding(String key, boolean isDefault, AnyConditions anyConditions, AllConditions allConditions) {
        super(anyConditions, allConditions);
        this.key = key;
        this.isDefault = isDefault;
    }

    public String getKey() {
        return key;
    }

    public abstract Object getValue();

    public boolean isDefault() {
        return isDefault;
    }

    // The kind of value bound, which an ApptimizeVar's type must equal: the binding's class
    public Object getType() {
        // Subclasses therefore differ in type only by their class, for example CodeBlockBinding.
        return getClass();
    }

    @Override
    void writeValue(JSONObject json) throws JSONException {
        json.put(keys[0], key);
        // With org.json, putting a null value removes the key instead of storing a null.
        json.put(keys[1], getValue());
        json.put(keys[2], isDefault);
    }
}
