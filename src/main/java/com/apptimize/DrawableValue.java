/*
 * toJson finds the value's converter by getType() in a PayloadRegistry and serializes through it,
 * while mergeJson carries JSON fields across edits so fields no converter reads are not lost.
 */
package com.apptimize;

import android.graphics.drawable.Drawable;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

// A drawable value as the editor describes it; the JSON fields its converter does not read are kept.
public abstract class DrawableValue {

    private final JSONObject fields = new JSONObject();
    DrawableMapper mapper;

    // The key its converter is registered under in PayloadRegistry.
    public abstract String getType();

    // Makes the drawable; old is the view's current value, carrying the mapper to look images up with.
    public abstract Drawable createDrawable(DrawableValue old);

    public void setMapper(DrawableMapper mapper) {
        this.mapper = mapper;
    }

    DrawableMapper mapperFor(DrawableValue old) {
        // The old value's mapper wins when present, so a value freshly parsed from JSON can still
        // look up images through the view's mapper.
        return old != null && old.mapper != null ? old.mapper : mapper;
    }

    public JSONObject toJson(PayloadRegistry registry) throws JSONException {
        return serializeWith(registry.getProvider(getType()));
    }

    private <T extends DrawableValue> JSONObject serializeWith(Converter<?, T> provider) throws JSONException {
        // Rejects a missing provider, one registered for another class, or one not producing a
        // JSONObject, with the type name as the message.
        if (provider == null || !provider.getValueType().isInstance(this) || provider.getJsonType() != JSONObject.class) {
            throw new JSONException(getType());
        }
        return (JSONObject) provider.serialize(provider.getValueType().cast(this));
    }

    // Two-way merge: json gains the kept fields it lacks, the kept fields gain the ones json adds.
    public void mergeJson(JSONObject json) throws JSONException {
        // E.g. kept {a:1, b:2} and json {b:3, c:4}: json becomes {a:1, b:3, c:4} and so do the
        // kept fields, since json's values win on clashes.
        for (Iterator<String> keys = fields.keys(); keys.hasNext(); ) {
            String key = keys.next();
            if (!json.has(key)) {
                json.put(key, fields.get(key));
            }
        }
        for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
            String key = keys.next();
            fields.put(key, json.get(key));
        }
    }
}
