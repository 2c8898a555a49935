/*
 * Converts a StateDrawableData to JSON and back. Each state entry pairs an int state set with a
 * drawable, and a basic PayloadRegistry built from the given DrawableMapper converts the drawable
 * itself. Serializing walks the states by index, writes each state set as a JSON array next to its
 * serialized drawable, and wraps the list of entries in one object. Deserializing rebuilds a
 * StateListDrawable from the entries, but state sets that pass the per-entry boolean check go into
 * a separate list instead of the drawable.
 */
package com.apptimize;

import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DrawableStateConverter implements Converter<JSONObject, StateDrawableData> {

    /**
     * Converts each individual drawable; it is built once per instance from the mapper passed to
     * the constructor.
     */
    private PayloadRegistry drawableConverter;

    // JSON keys are stored XOR-masked and decoded when the class loads.
    private static final String[] jsonKeys = new String[] {
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode(""),
    };

    private static final String TAG = DrawableStateConverter.class.getSimpleName();

    /**
     * Built when the class loads, from the device JSON that PayloadRegistry has cached.
     */
    public static ConverterType<JSONArray> arrayType = new ArrayConverterType(PayloadRegistry.cachedDeviceJson);

    public DrawableStateConverter(DrawableMapper drawableMapper) {
        this.drawableConverter = PayloadRegistry.createBasic(drawableMapper);
    }

    @Override
    public JSONObject serialize(StateDrawableData value) {
        // The outer catch sends any Throwable, including a checked JSONException from put, through
        // rethrow, so it reaches the caller even though serialize does not declare it.
        try {
            int i = 0;
            final boolean debugMode = ImageCache.debugMode;
            JSONArray stateArray = new JSONArray();
            try {
                // States are visited from index 0 to count - 1, so a drawable with two states
                // yields two entries in the same order.
                int count = value.getStateCount();
                while (i < count) {
                    int[] stateSet = value.getStateSet(i);
                    Drawable drawable = value.getDrawable(i);
                    JSONArray stateJson = new JSONArray();
                    int length = stateSet.length;
                    int j = 0;
                    while (j < length) {
                        stateJson.put(stateSet[j]);
                        j++;
                        if (debugMode) {
                            break;
                        }
                    }
                    JSONObject entry = new JSONObject();
                    entry.put(jsonKeys[5], stateJson);
                    // DrawableUtils first turns the drawable into a value, and the registry then
                    // turns that value into JSON.
                    entry.put(jsonKeys[8], this.drawableConverter.serialize(DrawableUtils.toDrawableValue(drawable)));
                    stateArray.put(entry);
                    i++;
                    if (debugMode) {
                        break;
                    }
                }
                JSONObject result = new JSONObject();
                result.put(jsonKeys[6], stateArray);
                return result;
            } catch (DrawableException e) {
                // A DrawableException anywhere in the walk is reported as a PayloadParseException
                // with a fixed message.
                throw new PayloadParseException(jsonKeys[7]);
            }
        } catch (Throwable e) {
            throw rethrow(e);
        }
    }

    @Override
    public StateDrawableData deserialize(JSONObject json) throws JSONException, PayloadParseException {
        int i = 0;
        final boolean debugMode = ImageCache.debugMode;
        // A missing key or a value of the wrong type throws JSONException to the caller.
        JSONArray entries = json.getJSONArray(jsonKeys[4]);
        StateListDrawable stateListDrawable = new StateListDrawable();
        List kept = new ArrayList();
        while (i < entries.length()) {
            JSONObject entry = entries.getJSONObject(i);
            // JsonUtils.unwrap turns the array into a List. Its elements are cast to Number and
            // narrowed to int, so 2.0 becomes 2, and an element that is not a number fails with
            // ClassCastException.
            List stateValues = (List) JsonUtils.unwrap(entry.getJSONArray(jsonKeys[1]));
            int[] stateSet = new int[stateValues.size()];
            int j = 0;
            while (j < stateValues.size()) {
                stateSet[j] = ((Number) stateValues.get(j)).intValue();
                j++;
                if (debugMode) {
                    break;
                }
            }
            // Short-circuit evaluation means getBoolean runs only when the has check succeeds; an
            // entry without that key counts as not kept.
            boolean keepExisting = entry.has(jsonKeys[2]) && entry.getBoolean(jsonKeys[0]);
            if (keepExisting) {
                // Kept state sets are not added to the StateListDrawable; they go back in the
                // result's third constructor argument.
                kept.add(stateSet);
            }
            if (!keepExisting || debugMode) {
                // Drawables are added in entry order. This order matters because StateListDrawable
                // uses the first state set that matches the current state.
                stateListDrawable.addState(stateSet, this.drawableConverter.deserialize(entry.getJSONObject(jsonKeys[3])).createDrawable(null));
            }
            i++;
            if (debugMode) {
                break;
            }
        }
        return new StateDrawableData(null, stateListDrawable, kept);
    }

    @Override
    public Class<JSONObject> getJsonType() {
        return JSONObject.class;
    }

    @Override
    public Class<StateDrawableData> getValueType() {
        return StateDrawableData.class;
    }

    /**
     * Character i is XORed with the mask for i % 5, and the masks repeat every five characters.
     * For example, i = 7 falls in case 2 and uses mask 31. The decoded string is interned.
     */
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        int i = 0;
        while (i < chars.length) {
            int mask;
            switch (i % 5) {
                case 0:
                    mask = 14;
                    break;
                case 1:
                    mask = 106;
                    break;
                case 2:
                    mask = 31;
                    break;
                case 3:
                    mask = 115;
                    break;
                default:
                    mask = 90;
                    break;
            }
            chars[i] = (char) (chars[i] ^ mask);
            i++;
        }
        return new String(chars).intern();
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
