/*
 * Parses, writes back out and turns into a payload one rule that sets a named view property to a
 * string value on the views a path selects, guarded by an any-group and an all-group of
 * conditions. fromJson fills defaults for an empty value or property and requires the path array.
 * toJson writes both condition groups into the result first, then the value, property and path.
 * toPayload pairs a single property/value entry with the path. As a Node it is a leaf that
 * visitors handle through accept.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// Sets one view property to a value on the views at a path, while its conditions hold
public class ViewOverride implements ConditionOwner, Node {
    private final String value;
    private final String property;
    private final List<JsonValueMap> path;
    private final AnyConditions anyConditions;
    private final AllConditions allConditions;

    ViewOverride(
            final String value,
            final String property,
            final AnyConditions anyConditions,
            final AllConditions allConditions,
            final List<JsonValueMap> path) {
        this.value = value;
        this.property = property;
        this.anyConditions = anyConditions;
        this.allConditions = allConditions;
        // Wrapped unmodifiable so holders of the path cannot change it; a null list throws
        // NullPointerException here.
        this.path = Collections.unmodifiableList(path);
    }

    public static ViewOverride fromJson(final JSONObject json, final AppContext context) {
        try {
            // optString yields an empty string for a missing key, so an absent value and an empty
            // one both take the default.
            String value = json.optString(strings[3]);
            if (value == null || "".equals(value)) {
                value = strings[5];
            }
            String property = json.optString(strings[1]);
            if (property == null || "".equals(property)) {
                property = strings[2];
            }
            final AnyConditions anyConditions = AnyConditions.fromJson(json, context);
            final AllConditions allConditions = AllConditions.fromJson(json, context);
            // The path is the one required field; without it, parsing fails with
            // ValidationException.
            final JSONArray pathArray = json.optJSONArray(strings[4]);
            if (pathArray == null) {
                throw new ValidationException(strings[0]);
            }
            final List<JsonValueMap> path = JsonValueMap.fromJsonArray(pathArray);
            return new ViewOverride(value, property, anyConditions, allConditions, path);
        } catch (final Throwable thrown) {
            // Any failure, checked or not, leaves fromJson as its original type, though the method
            // declares no exception.
            throw sneakyThrow(thrown);
        }
    }

    public JSONObject toJson() throws JSONException {
        final JSONObject result = new JSONObject();
        anyConditions.writeTo(result);
        allConditions.writeTo(result);
        result.put(strings[7], value);
        result.put(strings[6], property);
        if (path != null) result.put(strings[8], JsonValueMap.toJsonArray(path));
        return result;
    }

    public PayloadBundle toPayload() {
        final List<JsonItem> items = new ArrayList<>();
        // The payload carries exactly one entry, keyed by the property name with the value as its
        // value.
        items.add(new JsonEntry(property, value));
        return new PayloadBundle(items, path);
    }

    @Override
    public List<TriggerCondition> getAllConditions() {
        return allConditions.getConditions();
    }

    @Override
    public List<TriggerCondition> getAnyConditions() {
        return anyConditions.getConditions();
    }

    @Override
    public boolean accept(Visitor visitor) {
        return visitor.accept(this);
    }

    @Override
    public List<Node> getChildren() {
        // A leaf: a walk reaches it only through accept, never by descending.
        return Collections.emptyList();
    }

    // Rethrows any throwable, checked or not, without wrapping it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(final Throwable thrown) throws T {
        throw (T) thrown;
    }

    private static final String[] strings = {"", "", "", "", "", "", "", "", ""};
}
