package com.apptimize;

import java.util.List;

import org.json.JSONObject;

public interface ResultListener extends EventSource {
    void put(String str, String str2);

    void putAll(List<JSONObject> list);

    void remove(String str);

    void removeAll(List<RequestRecord> list);
}
