package com.apptimize;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FormSpec implements Configurable, Node {
    private final String name;
    private final String description;
    private final List<JsonValueMap> children;
    private final AnyConditions anyConditions;
    private final AllConditions allConditions;

    FormSpec(
            final String name,
            final String description,
            final AnyConditions anyConditions,
            final AllConditions allConditions,
            final List<JsonValueMap> children) {
        this.name = name;
        this.description = description;
        this.anyConditions = anyConditions;
        this.allConditions = allConditions;
        this.children = Collections.unmodifiableList(children);
    }

    public static FormSpec fromJson(final JSONObject json, final AppContext context) {
        try {
            String name = json.optString(strings[3]);
            if (name == null || "".equals(name)) {
                name = strings[5];
            }
            String description = json.optString(strings[1]);
            if (description == null || "".equals(description)) {
                description = strings[2];
            }
            final AnyConditions anyConditions = AnyConditions.fromJson(json, context);
            final AllConditions allConditions = AllConditions.fromJson(json, context);
            final JSONArray childArray = json.optJSONArray(strings[4]);
            if (childArray == null) {
                throw new ValidationException(strings[0]);
            }
            final List<JsonValueMap> children = JsonValueMap.fromJsonArray(childArray);
            return new FormSpec(name, description, anyConditions, allConditions, children);
        } catch (final Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    public JSONObject toJson() throws JSONException {
        final JSONObject result = new JSONObject();
        anyConditions.writeTo(result);
        allConditions.writeTo(result);
        result.put(strings[7], name);
        result.put(strings[6], description);
        if (children != null) result.put(strings[8], JsonValueMap.toJsonArray(children));
        return result;
    }

    public PayloadBundle toRequest() {
        final List<JsonItem> requests = new ArrayList<>();
        requests.add(new JsonEntry(description, name));
        return new PayloadBundle(requests, children);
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
        return Collections.emptyList();
    }

    // Rethrows any throwable, checked or not, without wrapping it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(final Throwable thrown) throws T {
        throw (T) thrown;
    }

    private static final String[] strings = {"", "", "", "", "", "", "", "", ""};
}
