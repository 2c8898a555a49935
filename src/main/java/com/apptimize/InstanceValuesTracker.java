/*
 * Visits variants during a walk and fills three collections owned by the caller: bindings by key,
 * the test id each key came from, and container payload configs. The current test comes from the
 * shared WorkspaceFilter and the sampling result from the shared ConditionEvaluator. Both fields
 * must be set before the walk.
 */
package com.apptimize;

import java.util.List;
import java.util.Map;

// BindingTracker's twin for instance values: the variants of tests outside RuleSets whose conditions hold
class InstanceValuesTracker extends AcceptAllVisitor {
    private final Map<String, Binding> values;
    private final Map<String, Long> nameToId;
    private final List<PayloadBundle> collected;
    private final AppContext context;
    WorkspaceFilter workspace;
    ConditionEvaluator sampler;

    InstanceValuesTracker(Map<String, Binding> values, Map<String, Long> nameToId, List<PayloadBundle> collected,
                          AppContext context) {
        this.values = values;
        this.nameToId = nameToId;
        this.collected = collected;
        this.context = context;
    }

    @Override
    public boolean accept(Variant element) {
        TestDefinition test = workspace.getValue();
        // Variants seen outside a test, or while the user is sampled out, are skipped, but the
        // walk goes on.
        if (test == null || sampler.isSampled()) {
            return true;
        }
        if (element instanceof Binding) {
            // A later binding with the same key replaces the earlier one, and its test id replaces
            // the earlier id as well.
            values.put(((Binding) element).getKey(), (Binding) element);
            nameToId.put(((Binding) element).getKey(), test.getTestId());
        } else if (element instanceof ContainerBinding) {
            collected.add(((ContainerBinding) element).getConfig());
        }
        return true;
    }
}
