package com.apptimize;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonUtils {

    private static final String NULL_KEY_MESSAGE = decode("");

    // Strings are stored XOR-masked and unmasked when the class loads
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 56;
                    break;
                case 1:
                    key = 11;
                    break;
                case 2:
                    key = 101;
                    break;
                case 3:
                    key = 84;
                    break;
                default:
                    key = 1;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

    @SuppressWarnings("unchecked")
    public static Object unwrap(Object object) throws JSONException {
        if (object instanceof JSONArray) {
            return unwrapArray((JSONArray) object);
        } else if (object instanceof JSONObject) {
            return unwrapObject((JSONObject) object);
        } else if (object instanceof Integer) {
            return ((Integer) object).longValue();
        } else if (JSONObject.NULL.equals(object)) {
            // JSONObject.NULL stands for a JSON null and is not equal to null
            return null;
        } else {
            return object;
        }

    }

    public static List<Object> unwrapArray(JSONArray in) throws JSONException {
        List<Object> itemList = new ArrayList<Object>();
        for (int i = 0; i < in.length(); i++) {
            itemList.add(unwrap(in.get(i)));
        }
        return itemList;
    }

    public static Map<Object, Object> unwrapObject(JSONObject in) throws JSONException {
        Map<Object, Object> jsonMap = new HashMap<Object, Object>();
        Iterator<String> keys = in.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            if (key == null) {
                continue;
            }
            Object value = in.get(key);
            if (value == null) {
                continue;
            }
            jsonMap.put(key, unwrap(in.get(key)));
        }
        return jsonMap;
    }

    /**
     * Convert a {@link JSONObject} into a {@link Map}.
     *
     * @param json the JSONObject to convert
     * @return a Map containing this data
     */
    public static Map<String, Object> toMap(JSONObject json) throws JSONException {
        return toTypedMap(json, Object.class);
    }

    /**
     * Convert a {@link JSONObject} into a {@link Map}, where the values are
     * all instances of a given class.
     *
     * @param json the JSONObject to convert
     * @param valueType the class of the values in the return Map
     * @param <T> the type of the values in the return Map
     * @return a Map containing this data
     */
    public static <T> Map<String, T> toTypedMap(JSONObject json, Class<T> valueType) throws JSONException {
        Map<String, T> map = new HashMap<String, T>();
        Iterator iterator = json.keys();
        while (iterator.hasNext()) {
            String key = (String)iterator.next();
            Object value = json.get(key);
            if (valueType.isInstance(value)) {
                map.put(key, valueType.cast(value));
            }
        }
        return map;
    }

    /**
     * Convert a {@link JSONObject} into a {@link Map}, where the values are
     * all instances of a given class, at a specified key in the object.<br/>
     * <br/>
     * If {@code key} does not exist in {@code json}, then an empty
     * {@code Map<String, T>} is returned.
     *
     * @param key the key in {@code json} where the object of interest will be found
     * @param json the JSONObject to convert
     * @param valueType the class of the values in the return Map
     * @param <T> the type of the values in the return Map
     * @return a Map containing this data
     * @see #toTypedMap
     */
    public static <T> Map<String, T> toTypedMapAt(String key, JSONObject json, Class<T> valueType) throws JSONException {
        if (!json.has(key)) {
            return new HashMap<String, T>();
        } else {
            json = json.getJSONObject(key);
            return toTypedMap(json, valueType);
        }
    }

    /**
     * Create a {@link JSONObject} from a {@link Map}.
     *
     * @param map the Map containing some serializable data
     * @return a new JSONObject with data from the Map
     */
    @SuppressWarnings("unchecked")
    public static JSONObject toJsonObject(Map<?, ?> map) throws JSONException {
        JSONObject outputJson = new JSONObject();
        for (Map.Entry<?,?> e : map.entrySet()) {
            String currentKey = (String) e.getKey();
            if (currentKey == null) {
                throw new NullPointerException(NULL_KEY_MESSAGE);
            }
            outputJson.put(currentKey, wrapValue(e.getValue()));
        }
        return outputJson;
    }

    /**
     * Create a {@link JSONArray} from a {@link Collection}.
     *
     * @param collection the Collection of objects to serialize
     * @return a new JSONArray with data from the Collection
     */
    public static JSONArray toJsonArray(Collection<Object> collection) throws JSONException {
        JSONArray jsonArray = new JSONArray();
        for (Object obj : collection) {
            jsonArray.put(wrapValue(obj));
        }
        return jsonArray;
    }
    
    private static Object wrapValue(Object objectToPossiblyWrap) throws JSONException {
        if (objectToPossiblyWrap instanceof Collection) {
            objectToPossiblyWrap = toJsonArray((Collection<Object>)objectToPossiblyWrap);
        } else if (objectToPossiblyWrap instanceof Map) {
            objectToPossiblyWrap = toJsonObject((Map<?,?>)objectToPossiblyWrap);
        }
        return objectToPossiblyWrap;
    }

    public static boolean jsonEquals(Object left, Object right) throws JSONException {
        return CommonUtils.areEqual(unwrap(left), unwrap(right));
    }

}
