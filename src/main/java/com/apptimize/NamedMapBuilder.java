/*
 * Builder for named-map requests: a name and an options map are set through chaining setters, and
 * build() passes the builder to NamedMapRequest.
 */
package com.apptimize;

import java.util.Map;

public abstract class NamedMapBuilder<T extends NamedMapBuilder<T>> extends AbstractBuilder<T, NamedMapRequest> {
    String name;
    Map<String, Object> options;

    /**
     * @param context context in which to carry out this request
     */
    public NamedMapBuilder(SdkContext context) {
        super(context);
    }

    public T setName(String name) {
        this.name = name;
        return this.self();
    }

    /**
     * Keeps the given map reference, not a copy, so changes the caller makes before build() are
     * still seen.
     */
    public T setOptions(Map<String, Object> options) {
        this.options = options;
        return this.self();
    }

    @Override
    public NamedMapRequest build() {
        return new NamedMapRequest(this);
    }
}
