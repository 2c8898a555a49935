/*
 * Converts between an empty JSON object and a None value and ignores the content of either side:
 * serialize always returns a new empty object and deserialize always a new None.
 */
package com.apptimize;

import android.graphics.drawable.Drawable;

import org.json.JSONObject;

// No drawable: a view property that holds none, an empty JSON object.
public class NoDrawableConverter implements Converter<JSONObject, NoDrawableConverter.None> {

    @Override
    public JSONObject serialize(None value) {
        return new JSONObject();
    }

    @Override
    public None deserialize(JSONObject json) {
        return new None();
    }

    @Override
    public Class<JSONObject> getJsonType() {
        return JSONObject.class;
    }

    @Override
    public Class<None> getValueType() {
        return None.class;
    }

    public static class None extends DrawableValue {
        @Override
        public String getType() {
            // The type tag is the first entry of PayloadRegistry's keys.
            return PayloadRegistry.keys[0];
        }

        @Override
        public Drawable createDrawable(DrawableValue old) {
            // Yields no drawable, whatever the previous value was.
            return null;
        }
    }
}
