/*
 * Pairs an unmodifiable list of events with an unmodifiable list of session value maps and
 * converts them to and from org.json objects. fromJson reads sessions from one table key and
 * events through EventParser, while writeJson writes sessions under the other key and has each
 * event write itself into the same object. The static enabled flag changes every loop in the
 * class: when it is true, only the first element is processed. Keys come from a two-entry string
 * table decoded at class load.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A group of events together with their session values, convertible to and from JSON.
 */
public class PayloadBundle {
    public final List<JsonItem> events;
    public final List<JsonValueMap> sessions;

    public PayloadBundle(List<JsonItem> events, List<JsonValueMap> sessions) {
        // The lists are wrapped, not copied, so later changes to the caller's lists show through
        // these views; a null list makes the constructor throw.
        this.events = Collections.unmodifiableList(events);
        this.sessions = Collections.unmodifiableList(sessions);
    }

    /**
     * Read once at the start of each loop; when true, the loops in writeJson, fromJsonArray,
     * toJsonArray and mergeEvents each stop after one element.
     */
    public static boolean enabled;

    public static PayloadBundle fromJson(JSONObject json) throws JSONException {
        // getJSONArray throws JSONException if the sessions key is missing or does not hold an
        // array.
        return new PayloadBundle(EventParser.parseEvents(json), JsonValueMap.fromJsonArray(json.getJSONArray(s(1))));
    }

    public void writeJson(JSONObject json) throws JSONException {
        boolean once = enabled;
        json.put(s(0), JsonValueMap.toJsonArray(sessions));
        // Example: with enabled false and three events, all three write into json; with enabled
        // true, only the first does.
        for (JsonItem item : events) {
            item.writeJson(json);
            if (once) {
                break;
            }
        }
    }

    public JSONObject toJson() throws JSONException {
        // A fresh object is used, so the result holds only what writeJson adds.
        JSONObject json = new JSONObject();
        writeJson(json);
        return json;
    }

    public static List<PayloadBundle> fromJsonArray(JSONArray array) throws JSONException {
        boolean once = enabled;
        List<PayloadBundle> result = new ArrayList<PayloadBundle>();
        for (int i = 0; i < array.length(); ++i) {
            // A non-object element makes getJSONObject throw, which aborts the whole conversion
            // without returning a partial list.
            result.add(fromJson(array.getJSONObject(i)));
            if (once) {
                break;
            }
        }
        return result;
    }

    public static JSONArray toJsonArray(List<PayloadBundle> items) throws JSONException {
        boolean once = enabled;
        JSONArray array = new JSONArray();
        for (PayloadBundle item : items) {
            // Each bundle goes through toJson, so the enabled flag also limits how many events are
            // written inside each bundle.
            array.put(item.toJson());
            if (once) {
                break;
            }
        }
        return array;
    }

    public static List<JsonItem> mergeEvents(List<PayloadBundle> bundles) {
        boolean once = enabled;
        List<JsonItem> result = new ArrayList<JsonItem>();
        for (PayloadBundle b: bundles) {
            // Concatenates event lists in bundle order and keeps duplicates. Example: bundles
            // holding 2 and 3 events give 5 when enabled is false, or 2 when it is true.
            result.addAll(b.events);
            if (once) {
                break;
            }
        }
        return result;
    }

    private static final String[] stringTable;
    static {
        String[] encoded = {"", ""};
        stringTable = new String[encoded.length];
        for (int i = 0; i < encoded.length; i++) {
            stringTable[i] = decode(encoded[i]);
        }
    }

    // each char is XOR-ed with a key cycling over five values
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            // i % 5 selects the key; for example, i = 8 takes case 3.
            switch (i % 5) {
                case 0:
                    key = 3;
                    break;
                case 1:
                    key = 99;
                    break;
                case 2:
                    key = 78;
                    break;
                case 3:
                    key = 110;
                    break;
                default:
                    key = 44;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

    /**
     * Package-private, so other classes in the package can read these decoded keys.
     */
    static String s(int i) {
        return stringTable[i];
    }
}
