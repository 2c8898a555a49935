/*
 * Parses config entries from JSON, each pairing a DeviceInfo with a name and an app id. A parsed
 * entry is kept in the list only when its DeviceInfo app key equals CommonUtils.appKey(); other
 * entries are logged and dropped. toJsonArray writes entries back out through ConfigEntryJson.
 * Both list methods read the static singleIteration flag once when called and stop after the first
 * element when it is set.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * a config entry that is only kept when its app key matches the current one
 */
public class ConfigEntry {
    public final DeviceInfo config;
    public final String name;
    public final String appId;

    /**
     * Read once at the start of listFromJson and toJsonArray, so changing it during a running call
     * has no effect on that call.
     */
    public static boolean singleIteration;

    // strings are stored XOR-encoded and decoded once on class load
    private static final String[] strings = {
            decode(""), decode(""), decode(""), decode("")
    };

    private static final String tag = ConfigEntry.class.getSimpleName();

    private ConfigEntry(final DeviceInfo config, final String name, final String appId) {
        this.config = config;
        this.name = name;
        this.appId = appId;
    }

    /**
     * Reads the DeviceInfo object, the name and the app id under three fixed keys. org.json's
     * getJSONObject and getString throw JSONException when a key is missing, so one malformed
     * element aborts the whole listFromJson call.
     */
    public static ConfigEntry fromJson(final JSONObject jsonObject) throws JSONException {
        return new ConfigEntry(DeviceInfo.fromJson(jsonObject.getJSONObject(strings[3])), jsonObject.getString(strings[2]), jsonObject.getString(strings[1]));
    }

    public JSONObject toJson() throws JSONException {
        return new ConfigEntryJson(this);
    }

    public static List<ConfigEntry> listFromJson(final JSONArray jsonArray) throws JSONException {
        final boolean singleIteration = ConfigEntry.singleIteration;

        List<ConfigEntry> entries = new ArrayList<>();
        for (int i = 0; i < jsonArray.length(); i++) {
            final ConfigEntry entry = ConfigEntry.fromJson(jsonArray.getJSONObject(i));
            if (entry.matchesAppId()) {
                entries.add(entry);
            }
            if (singleIteration) {
                break;
            }
        }
        return entries;
    }

    public static JSONArray toJsonArray(final List<ConfigEntry> entries) throws JSONException {
        final boolean singleIteration = ConfigEntry.singleIteration;
        final JSONArray array = new JSONArray();
        for (final ConfigEntry entry : entries) {
            array.put(entry.toJson());
            if (singleIteration) {
                break;
            }
        }
        return array;
    }

    /**
     * Before rejecting an entry, logs the expected key and the key that was found through a format
     * string.
     */
    public boolean matchesAppId() {
        if (!this.config.appKey.equals(CommonUtils.appKey())) {
            Logger.debugTagged(tag, String.format(strings[0], CommonUtils.appKey(), this.config.appKey));
            return false;
        }
        return true;
    }

    /**
     * Uses the same per-index XOR scheme as the other classes, with its own five key values;
     * results are interned.
     */
    private static String decode(final String value) {
        final char[] chars = value.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            final int key;
            switch (i % 5) {
                case 0:
                    key = 51;
                    break;
                case 1:
                    key = 4;
                    break;
                case 2:
                    key = 8;
                    break;
                case 3:
                    key = 17;
                    break;
                default:
                    key = 14;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

}
