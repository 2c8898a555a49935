/*
 * Wraps an Action of tests under an event name. fromJson reads both from one JSON object, and
 * toJson writes the name back into the tests' JSON. Visitors reach the tests through getChildren,
 * whose only child is that Action.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

// A named event an experiment listens for, with the tests it runs outside the RuleSets
public class TapEvent implements Node {
    private static final String key = "";

    private final String name;
    private final Action tests;

    TapEvent(String name, Action tests) {
        this.name = name;
        this.tests = tests;
    }

    static TapEvent fromJson(JSONObject json, AppContext context) throws JSONException {
        return new TapEvent(json.getString(key), Action.fromJson(json, context));
    }

    JSONObject toJson() throws JSONException {
        return ((JSONObject) tests.toJson()).put(key, name);
    }

    public String getName() {
        return name;
    }

    // The bindings of its tests: while one of them is in effect, an enrollment in a test of this name ends with
    // the winner selected
    public List<Binding> getBindings() {
        // Every child of tests is cast to TestDefinition; variants that are not a Binding are
        // skipped.
        List<Binding> bindings = new ArrayList<>();
        for (Node test : tests.getChildren()) {
            for (Variant variant : ((TestDefinition) test).getVariations()) {
                if (variant instanceof Binding) {
                    bindings.add((Binding) variant);
                }
            }
        }
        // Empty when no test has a binding.
        return bindings;
    }

    @Override
    public boolean accept(Visitor visitor) {
        return visitor.accept(this);
    }

    @Override
    public List<Node> getChildren() {
        return Collections.<Node>singletonList(tests);
    }
}
