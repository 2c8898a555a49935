/*
 * Visits experiment nodes and appends to the caller's list the config of each Variant that is a
 * ContainerBinding and every ViewOverride's payload; both methods return true so the walk
 * continues.
 */
package com.apptimize;

import java.util.List;

// The payloads of an experiment: container variants and view overrides
class PayloadCollector extends AcceptAllVisitor {
    private final List<PayloadBundle> result;

    PayloadCollector(ExperimentSpec spec, List<PayloadBundle> result) {
        this.result = result;
    }

    @Override
    public boolean accept(Variant element) {
        if (element instanceof ContainerBinding) {
            result.add(((ContainerBinding) element).getConfig());
        }
        return true;
    }

    @Override
    public boolean accept(ViewOverride element) {
        result.add(element.toPayload());
        return true;
    }
}
