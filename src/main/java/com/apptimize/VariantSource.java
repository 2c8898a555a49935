/*
 * Contract for a source that gives JSON, a list of rule maps and a RuleTree, and whose applyState
 * and propagate calls carry a Set of VariantSource.
 */
package com.apptimize;

import java.util.List;
import java.util.Set;

import org.json.JSONObject;

public interface VariantSource {
    JSONObject toJson();

    List<JsonValueMap> getRules();

    void applyState(final boolean active, final Set<VariantSource> visited);

    RuleTree getContext();

    void propagate(final Set<VariantSource> visited);
}
