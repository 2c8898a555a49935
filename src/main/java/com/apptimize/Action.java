/*
 * Reads a JSON array of TestDefinitions under one key into an immutable list, writes it back in
 * the same shape, and serves as a Node so visitors can reach the tests as its children.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// An allocation of a RuleSet: the tests it runs
public class Action implements Node {
    private static final String key = "";

    private final List<TestDefinition> tests;

    Action(List<TestDefinition> tests) {
        // A read-only view of the given list; fromJson always passes a fresh list, so no caller
        // keeps a writable handle to it.
        this.tests = Collections.unmodifiableList(tests);
    }

    static Action fromJson(JSONObject json, AppContext context) throws JSONException {
        final List<TestDefinition> tests = new ArrayList<>();
        // A missing or non-array value gives an Action with no tests rather than an error.
        final JSONArray array = json.optJSONArray(key);
        if (array != null) {
            for (int i = 0; i < array.length(); i++) {
                // An element that is not an object makes getJSONObject throw, and the whole parse
                // fails.
                tests.add(TestDefinition.fromJson(array.getJSONObject(i), context));
            }
        }
        return new Action(tests);
    }

    Object toJson() throws JSONException {
        final JSONArray array = new JSONArray();
        for (TestDefinition test : tests) {
            array.put(test.toJson());
        }
        return new JSONObject().put(key, array);
    }

    @Override
    public boolean accept(Visitor visitor) {
        return visitor.accept(this);
    }

    @Override
    public List<Node> getChildren() {
        // A new list lets the tests be returned with the wider Node element type.
        return Collections.<Node>unmodifiableList(new ArrayList<Node>(tests));
    }
}
