/*
 * Base for fluent request builders: each subclass supplies self(), so the inherited setters return
 * the concrete builder type and calls chain across base and subclass setters before build()
 * creates the request record. The builder holds the shared query fields (label, time range,
 * paging, limit, params) and the SdkContext it was created with. toJson merges those fields with
 * the entry's kind and the context's session id into one upload object.
 */
package com.apptimize;

import java.io.Serializable;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * @param <T> extending builder class
 *
 * @param <E> class created by {@link #build()}
 */
public abstract class AbstractBuilder<T extends AbstractBuilder<T, E>, E extends RequestRecord> implements Serializable {
    private static final long serialVersionUID = 0L;
    /**
     * Fixed at construction; toJson asks it for the session id on every call rather than caching
     * that id here.
     */
    private final SdkContext context;

    private long pageSize;
    private long pageOffset;
    private long startTime;
    /**
     * Stored by reference: getParams returns this same map, and toJson copies it into a new
     * JSONObject.
     */
    private Map<String, Object> params;
    private long endTime;
    private String label;
    private long limit;

    /**
     * @param context context in which to carry out this request
     */
    public AbstractBuilder(final SdkContext context) {
        this.context = context;
    }

    /**
     * Each concrete builder returns this here, and every setter returns this result so chaining
     * keeps the subclass type, e.g. setLabel(...).setIds(...) on an ItemsBuilderImpl.
     */
    protected abstract T self();

    public SdkContext getContext() {
        return this.context;
    }

    public T setLabel(final String label) {
        this.label = label;
        return this.self();
    }

    public T setStartTime(final long startTime) {
        this.startTime = startTime;
        return this.self();
    }

    public T setEndTime(final long endTime) {
        this.endTime = endTime;
        return this.self();
    }

    public T setPageSize(final long pageSize) {
        this.pageSize = pageSize;
        return this.self();
    }

    public T setPageOffset(final long pageOffset) {
        this.pageOffset = pageOffset;
        return this.self();
    }

    public T setLimit(final long limit) {
        this.limit = limit;
        return this.self();
    }

    public T setParams(final Map<String, Object> params) {
        this.params = params;
        return this.self();
    }

    public Map<String, Object> getParams() {
        return params;
    }

    public abstract E build();

    public long getPageSize() {
        return pageSize;
    }

    public long getPageOffset() {
        return pageOffset;
    }

    // The fields every entry has, in upload form
    JSONObject toJson(RequestRecord entry) throws JSONException {
        // The kind is the entry's simple class name, and numeric fields never set are written as
        // 0. A null label or null params is passed to put with a null value, which org.json treats
        // as removing the key, so that field is left out.
        return new JSONObject().put("kind", entry.getClass().getSimpleName())
                .put("session", context.getSessionId()).put("label", label)
                .put("startTime", startTime).put("endTime", endTime)
                .put("pageSize", pageSize).put("pageOffset", pageOffset).put("limit", limit)
                .put("params", params == null ? null : new JSONObject(params));
    }
}
