package com.apptimize;

import java.util.List;

class ComponentCollector extends BaseVisitor {
    private final List<TargetedItem> result;

    ComponentCollector(ExperimentSpec spec, List<TargetedItem> result) {
        this.result = result;
    }

    @Override
    public boolean accept(Node node) {
        if (node instanceof TargetedItem) {
            result.add((TargetedItem) node);
        }
        return false;
    }
}
