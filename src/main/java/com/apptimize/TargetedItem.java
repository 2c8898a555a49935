/*
 * Nodes with targeting: an id, plus target and source JSON evaluated against a given snapshot.
 */
package com.apptimize;

import org.json.JSONArray;
import org.json.JSONException;

public interface TargetedItem {
    Long getId();

    JSONArray getTargetJson(TargetingSnapshot snapshot) throws JSONException;

    JSONArray getSourceJson(TargetingSnapshot snapshot) throws JSONException;
}
