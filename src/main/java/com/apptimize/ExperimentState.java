/*
 * Wraps experiment metadata and can also carry its origin, a timestamp, forced test ids, a session
 * id and a local flag. The one-argument constructor leaves those at null, zero, an empty set and
 * false. toJson and fromJson use the same keys and nest the metadata under "rule", which is
 * rebuilt through ExperimentSpec. withTestIds returns a copy that differs only in its ids.
 */
package com.apptimize;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// The metadata an enrollment state was computed from
public class ExperimentState {
    private final ExperimentBase metadata;

    ExperimentState(ExperimentBase metadata) {
        this.metadata = metadata;
    }

    public ExperimentBase getMetadata() {
        return metadata;
    }

    // The state ConfigSyncManager keeps: the metadata with where it came from, when, and the forced test ids
    private String appId;
    private String eventName;
    private String eventValue;
    private long timestamp;
    /**
     * Starts as an empty immutable set, so getActiveTestIds is non-null even for a state built
     * from metadata alone.
     */
    private Set<Long> activeTestIds = Collections.emptySet();
    private Long sessionId;
    private boolean local;

    ExperimentState(String appId, String eventName, String eventValue, long timestamp, ExperimentBase metadata,
                    Set<Long> activeTestIds, Long sessionId, boolean local) {
        this(metadata);
        this.appId = appId;
        this.eventName = eventName;
        this.eventValue = eventValue;
        this.timestamp = timestamp;
        // Copied into an unmodifiable set, so later changes by the caller do not leak in and
        // readers cannot modify it.
        this.activeTestIds = Collections.unmodifiableSet(new HashSet<>(activeTestIds));
        this.sessionId = sessionId;
        this.local = local;
    }

    String getAppId() {
        return appId;
    }

    String getEventName() {
        return eventName;
    }

    String getEventValue() {
        return eventValue;
    }

    Set<Long> getActiveTestIds() {
        return activeTestIds;
    }

    Long getSessionId() {
        return sessionId;
    }

    ExperimentState withTestIds(Set<Long> testIds) {
        // The id set passed in is copied again by the constructor, so the new state owns its ids.
        return new ExperimentState(appId, eventName, eventValue, timestamp, metadata, testIds, sessionId, local);
    }

    JSONObject toJson() throws JSONException {
        // org.json drops a key that is put with a null value, so a null appId, event field or
        // sessionId is left out. fromJson's optString(…, null) and has("sessionId") turn those
        // absent keys back into null.
        return new JSONObject().put("appId", appId).put("eventName", eventName).put("eventValue", eventValue)
                .put("timestamp", timestamp).put("rule", metadata.toJson())
                .put("activeTestIds", new JSONArray(activeTestIds)).put("sessionId", sessionId).put("local", local);
    }

    static ExperimentState fromJson(JSONObject json, AppContext context) throws JSONException {
        Set<Long> ids = new HashSet<>();
        JSONArray array = json.getJSONArray("activeTestIds");
        for (int i = 0; i < array.length(); i++) {
            ids.add(array.getLong(i));
        }
        // timestamp, rule, activeTestIds and local are required: getLong, getJSONObject,
        // getJSONArray and getBoolean throw JSONException when any of them is missing.
        return new ExperimentState(json.optString("appId", null), json.optString("eventName", null),
                json.optString("eventValue", null), json.getLong("timestamp"),
                ExperimentSpec.fromJson(json.getJSONObject("rule"), context), ids,
                json.has("sessionId") ? json.getLong("sessionId") : null, json.getBoolean("local"));
    }
}
