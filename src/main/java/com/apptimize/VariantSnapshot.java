package com.apptimize;

import java.util.Map;
import java.util.Set;

// Read access to the group lists of a VariantStore
public class VariantSnapshot {
    private final VariantStore store;

    VariantSnapshot(VariantStore store) {
        this.store = store;
    }

    public Map<String, Set<String>> getVariants() {
        return store.getVariants();
    }
}
