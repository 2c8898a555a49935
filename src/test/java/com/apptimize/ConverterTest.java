/*
 * Robolectric tests that convert colours, colour state lists and state-list drawables to JSON and
 * back. Components are fractions of 255, so 0.2 reads as 51 and alpha 102 writes as 0.4. The
 * drawable test checks that an empty state list round-trips to identical JSON, and that one
 * carrying a state fails with JSONException in both directions.
 */
package com.apptimize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.R;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

// The JSON keys are hidden (empty) strings, so every object collapses to its one "" key.
@RunWith(RobolectricTestRunner.class)
public class ConverterTest {

    @Test
    public void colourTurnsIntoJsonAndBack() throws Exception {
        ColorConverter colour = new ColorConverter();
        // The one value 0.2 is read for red, green and blue alike: 0.2 × 255 = 51.
        assertEquals(Color.rgb(51, 51, 51), (int) colour.deserialize(new JSONObject().put("", 0.2)));
        // Of r, g, b, a written under one key, alpha is what stays.
        JSONObject json = colour.serialize(Color.argb(102, 10, 20, 30));
        assertEquals(1, json.length());
        // 102 / 255 = 0.4.
        assertEquals(0.4, json.getDouble(""), 1e-9);
        assertEquals(Integer.class, colour.getValueType());
        assertEquals(JSONObject.class, colour.getJsonType());
    }

    @Test
    public void colourStateListTurnsIntoJsonAndBack() throws Exception {
        ColorStateListConverter converter = new ColorStateListConverter();
        ColorStateList list = converter.deserialize(new JSONObject().put("", 0.6));
        // 0.6 × 255 = 153 for each channel.
        assertEquals(Color.rgb(153, 153, 153), list.getDefaultColor());
        // Red's alpha is 255, so the value written is 255 / 255 = 1.0.
        assertEquals(1.0, converter.serialize(ColorStateList.valueOf(Color.RED)).getDouble(""), 1e-9);
    }

    @Test
    public void stateListDrawableTurnsIntoJsonAndBack() throws Exception {
        // The registry is made with null and createDrawable gets null too; an empty state list
        // needs neither here.
        PayloadRegistry registry = PayloadRegistry.create(null);
        JSONObject json = new JSONObject().put("", new JSONObject().put("", new JSONArray()));
        DrawableValue value = registry.deserialize(json);
        assertTrue(value instanceof StateDrawableData);
        assertEquals(0, ((StateDrawableData) value).getStateCount());
        assertTrue(value.createDrawable(null) instanceof StateListDrawable);
        // Serializing the value read back gives exactly the JSON it came from.
        assertEquals(json.toString(), registry.serialize(value).toString());

        // A state's set and drawable share the one hidden key: neither direction can carry a state.
        JSONObject entry = new JSONObject().put("", new JSONArray().put(R.attr.state_pressed));
        try {
            registry.deserialize(new JSONObject().put("", new JSONObject().put("", new JSONArray().put(entry))));
            fail();
        } catch (JSONException expected) {
        }
        StateListDrawable drawable = new StateListDrawable();
        drawable.addState(new int[] {R.attr.state_pressed}, new ColorDrawable(Color.BLUE));
        // Converting a real StateListDrawable keeps its single pressed state, which serialize then
        // cannot write.
        DrawableValue pressed = DrawableUtils.toDrawableValue(drawable);
        assertEquals(1, ((StateDrawableData) pressed).getStateCount());
        try {
            registry.serialize(pressed);
            fail();
        } catch (JSONException expected) {
        }
    }
}
