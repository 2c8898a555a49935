/*
 * Builder for counted-items requests: besides the shared fields it carries a snapshot id, a set of
 * ids and a list of Counters, set through chaining setters, and build() passes the whole builder
 * to the CountedItemsRequest constructor.
 */
package com.apptimize;

import java.util.List;
import java.util.Set;

public abstract class CountedItemsBuilder<T extends CountedItemsBuilder<T>> extends AbstractBuilder<T, CountedItemsRequest> {
    int snapshotId;
    Set<Long> ids;
    List<Counters> items;

    /**
     * @param context context in which to carry out this request
     */
    public CountedItemsBuilder(SdkContext context) {
        super(context);
    }

    public T setSnapshotId(int snapshotId) {
        this.snapshotId = snapshotId;
        return this.self();
    }

    public T setIds(Set<Long> ids) {
        this.ids = ids;
        return this.self();
    }

    public T setItems(List<Counters> items) {
        this.items = items;
        return this.self();
    }

    @Override
    public CountedItemsRequest build() {
        return new CountedItemsRequest(this);
    }
}
