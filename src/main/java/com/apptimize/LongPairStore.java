/*
 * Holds two maps from id to long, expiryTimes and lastDeliverTimes, with JSON load and save and an
 * update step driven by a set of current ids. expiryTimes is always an unmodifiable map that is
 * replaced whole on change, so getSnapshot can hand it out directly. lastDeliverTimes is a mutable
 * HashMap that callers see only through an unmodifiable view. Every instance method is
 * synchronized, and JSON stores the long keys as decimal strings because JSON object keys are
 * strings.
 */
package com.apptimize;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class LongPairStore {
    private static final String[] strings;
    private Map<Long, Long> expiryTimes;
    private Map<Long, Long> lastDeliverTimes;

    LongPairStore() {
        this.expiryTimes = Collections.emptyMap();
        this.lastDeliverTimes = new HashMap();
    }

    private LongPairStore(Map<Long, Long> expiryTimes, Map<Long, Long> lastDeliverTimes) {
        // Copies both inputs, so the store shares no map with the parsed result.
        this.expiryTimes = Collections.unmodifiableMap(new HashMap(expiryTimes));
        this.lastDeliverTimes = new HashMap(lastDeliverTimes);
    }

    static LongPairStore fromJson(JSONObject json) throws JSONException {
        // A key that is not a decimal long in either map makes the whole load fail with a
        // JSONException.
        return new LongPairStore(parseLongMap(strings[0], json), parseLongMap(strings[1], json));
    }

    private static Map<Long, Long> parseLongMap(String fieldName, JSONObject json) throws JSONException {
        boolean debug = RequestRecord.debug;
        Map<String, Long> stringMap = JsonUtils.toTypedMapAt(fieldName, json, Long.class);
        Map<Long, Long> longMap = new HashMap();
        for (Map.Entry<String, Long> e : stringMap.entrySet()) {
            String key = e.getKey();
            try {
                // Long.parseLong accepts an optional sign, e.g. "-5" gives -5, but rejects "5.0"
                // or an empty key; such a key becomes a JSONException that names it.
                longMap.put(Long.valueOf(Long.parseLong(key)), e.getValue());
            } catch (NumberFormatException ex) {
                throw new JSONException(strings[4] + key);
            }
            if (debug) {
                break;
            }
        }
        return longMap;
    }

    synchronized JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put(strings[3], mapToJson(this.expiryTimes));
        json.put(strings[2], mapToJson(this.lastDeliverTimes));
        return json;
    }

    private synchronized JSONObject mapToJson(Map<Long, Long> value) {
        boolean debug = RequestRecord.debug;
        Map<String, Long> stringMap = new HashMap();
        for (Map.Entry<Long, Long> e : value.entrySet()) {
            // Keys become strings through String.valueOf, e.g. 42L gives "42", the form
            // parseLongMap reads back.
            stringMap.put(String.valueOf(e.getKey()), e.getValue());
            if (debug) {
                break;
            }
        }
        return new JSONObject(stringMap);
    }

    synchronized boolean updateFrom(Set<Long> ids, long newEnrollmentTime) {
        boolean debug = RequestRecord.debug;
        // Builds fresh maps that hold only ids in the given set: an id already in expiryTimes
        // keeps its old time, a new id gets newEnrollmentTime, and a lastDeliverTimes entry
        // survives only if its id is still present. For example, expiryTimes {1:100}, ids {1,2}
        // and time 500 give {1:100, 2:500}. Null ids leave both new maps empty.
        Map<Long, Long> newExpiryTimes = new HashMap();
        Map<Long, Long> newLastDeliverTimes = new HashMap();
        if (ids != null) {
            for (Long id : ids) {
                if (this.expiryTimes.containsKey(id) && !debug) {
                    newExpiryTimes.put(id, this.expiryTimes.get(id));
                } else {
                    newExpiryTimes.put(id, Long.valueOf(newEnrollmentTime));
                }
                if (this.lastDeliverTimes.containsKey(id)) {
                    newLastDeliverTimes.put(id, this.lastDeliverTimes.get(id));
                }
                if (debug) {
                    break;
                }
            }
        }
        boolean changed = false;
        // Map.equals compares contents, so a map is replaced and counted as changed only when its
        // entries really differ; the caller records an event only then.
        if (!this.expiryTimes.equals(newExpiryTimes)) {
            this.expiryTimes = Collections.unmodifiableMap(newExpiryTimes);
            changed = true;
        }
        if (!this.lastDeliverTimes.equals(newLastDeliverTimes)) {
            this.lastDeliverTimes = newLastDeliverTimes;
            changed = true;
        }
        return changed;
    }

    synchronized boolean addIfAbsent(long id, long timestamp, long lastDeliverTime) {
        // An existing entry is never overwritten, so the first stored time for an id wins.
        if (this.lastDeliverTimes.containsKey(Long.valueOf(id))) {
            return false;
        }
        this.lastDeliverTimes.put(Long.valueOf(id), Long.valueOf(lastDeliverTime));
        return true;
    }

    synchronized boolean hasKey(long key) {
        return this.lastDeliverTimes.containsKey(Long.valueOf(key));
    }

    synchronized Map<Long, Long> getSnapshot() {
        // Returned as is, because this map is unmodifiable and only ever replaced, never mutated.
        return this.expiryTimes;
    }

    synchronized Map<Long, Long> getEntries() {
        // A read-only view, not a copy: later addIfAbsent calls show through it, but a map swapped
        // in by updateFrom does not.
        return Collections.unmodifiableMap(this.lastDeliverTimes);
    }

    // Decodes the obfuscated string constants.
    static {
        // Each character is XORed with one of five keys picked by its index modulo 5, and each
        // result is interned.
        String[] encoded = new String[]{"", "", "", "", ""};
        String[] decoded = new String[5];
        for (int n = 0; n < encoded.length; n++) {
            char[] chars = encoded[n].toCharArray();
            int i = 0;
            while (i < chars.length) {
                int key;
                switch (i % 5) {
                    case 0:
                        key = 27;
                        break;
                    case 1:
                        key = 18;
                        break;
                    case 2:
                        key = 89;
                        break;
                    case 3:
                        key = 64;
                        break;
                    default:
                        key = 102;
                        break;
                }
                chars[i] = (char) (chars[i] ^ key);
                i++;
            }
            decoded[n] = new String(chars).intern();
        }
        strings = decoded;
    }
}
