package com.apptimize;

import org.json.JSONArray;
import org.json.JSONException;

public interface TargetedItem {
    Long getId();

    JSONArray getTargetJson(ComponentStore components) throws JSONException;

    JSONArray getSourceJson(ComponentStore components) throws JSONException;
}
