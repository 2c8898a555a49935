/*
 * Builder for items requests that carries a set of ids and a list of Counters alongside the shared
 * fields; build() hands the builder to ItemsRequest.
 */
package com.apptimize;

import java.util.List;
import java.util.Map;
import java.util.Set;

public abstract class ItemsBuilder<T extends ItemsBuilder<T>> extends AbstractBuilder<T, ItemsRequest> {
    /**
     * Package-private fields that stay null until setIds or setItems is called; the setters keep
     * the given collections themselves, not copies.
     */
    Set<Long> ids;
    List<Counters> items;

    /**
     * @param context context in which to carry out this request
     */
    public ItemsBuilder(SdkContext context) {
        super(context);
    }

    public T setIds(Set<Long> ids) {
        this.ids = ids;
        return this.self();
    }

    public T setItems(List<Counters> items) {
        this.items = items;
        return this.self();
    }

    public T withExtras(Map<String, Object> map) {
        return this.self();
    }

    @Override
    public ItemsRequest build() {
        return new ItemsRequest(this);
    }
}
