/*
 * A visitor that adds each TargetedItem node it is offered to the caller's list.
 */
package com.apptimize;

import java.util.List;

class TargetedItemCollector extends BaseVisitor {
    private final List<TargetedItem> result;

    TargetedItemCollector(ExperimentSpec spec, List<TargetedItem> result) {
        this.result = result;
    }

    @Override
    public boolean accept(Node node) {
        if (node instanceof TargetedItem) {
            result.add((TargetedItem) node);
        }
        // Returning false keeps the walk going, so all targeted nodes are gathered, not only the
        // first.
        return false;
    }
}
