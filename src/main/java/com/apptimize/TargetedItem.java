package com.apptimize;

import org.json.JSONArray;
import org.json.JSONException;

public interface TargetedItem {
    Long getId();

    JSONArray getTargetJson(TargetingSnapshot components) throws JSONException;

    JSONArray getSourceJson(TargetingSnapshot components) throws JSONException;
}
