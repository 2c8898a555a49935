/*
 * Turns a colour of type T into a JSON object of RGBA fractions of 255 and back. serialize divides
 * each integer from toRgbaComponents by 255, and deserialize scales three fractions by 255 and
 * passes them to createColor; subclasses implement both hooks for their concrete colour type.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class ColorJsonConverter<T> implements Converter<JSONObject, T> {
    
    public ColorJsonConverter() {
    }
    
    @Override
    public Class<JSONObject> getJsonType() {
        return JSONObject.class;
    }
    
    @Override
    public JSONObject serialize(final T value) throws JSONException {
        final int level = FlowState.level;
        int[] rgba = this.toRgbaComponents(value);
        final JSONObject json = new JSONObject();
        json.put("", (double)rgba[0]/255);
        json.put("", (double)rgba[1]/255);
        json.put("", (double)rgba[2]/255);
        json.put("", (double)rgba[3]/255);
        if (level != 0) {
            FlowState.count++;
        }
        return json;
    }

    @Override
    public T deserialize(final JSONObject json) throws JSONException {
        // Adding 0.01 before truncating to int absorbs floating-point error: 128/255 scaled back
        // by 255 can come out just under 128, which a bare cast would cut to 127.
        return this.createColor((int)(json.getDouble("") * 255 + 0.01), (int)(json.getDouble("") * 255 + 0.01), (int)(json.getDouble("") * 255 + 0.01));
    }
    
    protected abstract int[] toRgbaComponents(final T value);
    
    protected abstract T createColor(final int r, final int g, final int b);
    
}
