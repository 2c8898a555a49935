/*
 * Handles a forwarded call by reading a JSONObject from a named private field of the first
 * argument and turning it into custom attribute updates on the owner's manager. One key's object
 * is applied as attribute values, another key's object has its keys applied with null values, and
 * a third key triggers a sync of custom attributes. The three checks run in that order on the same
 * metadata, so both updates reach the manager before the sync. A missing field, blocked access or
 * malformed JSON is logged at info level and ends the call without rethrowing.
 */
package com.apptimize;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads the JSONObject held in a private field of the first argument
 * and applies the attributes found in it.
 */
class ReflectiveDataHandler extends HookHandler {

    // strings are stored XOR-encoded and decoded once on class load
    private static final String[] strings = {
            decode(""), decode(""), decode(""), decode(""), decode(""),
            decode(""), decode(""), decode(""), decode("")
    };

    /**
     * a reference to the parent interceptor
     */
    final EventInterceptor owner;

    /**
     * initialize the handler
     */
    ReflectiveDataHandler(final EventInterceptor owner) {
        this.owner = owner;
    }

    /**
     * handle the forwarded method call
     */
    @Override
    public void handle(final Method method, final Object o, final Object[] forwardingArguments) {
        final int branchFlag = EventInterceptor.branchFlag;
        if (forwardingArguments[0] != null) {
            try {

                // read the JSONObject from the argument's private field
                final Field _metadataField = forwardingArguments[0].getClass().getDeclaredField(strings[6]);
                // getDeclaredField searches only the argument's own runtime class, so a field
                // declared on a superclass raises NoSuchFieldException. setAccessible is required
                // before a private field can be read.
                _metadataField.setAccessible(true);
                final JSONObject _metadata = (JSONObject) _metadataField.get(forwardingArguments[0]);
                // castValues casts the unwrapped values to String, and the result is copied into a
                // fresh HashMap before it is handed to the manager.
                if (_metadata.has(strings[3])) {
                    final JSONObject attributesJSONObject = _metadata.getJSONObject(strings[7]);
                    final Map<String, Object> attributesMap = new HashMap<String, Object>(CommonUtils.castValues(JsonUtils.unwrapObject(attributesJSONObject), String.class));
                    this.owner.manager.setAttributes(AttributeType.CUSTOM, attributesMap);
                }
                if (_metadata.has(strings[5])) {
                    final JSONObject attributesJSONObject = _metadata.getJSONObject(strings[8]);
                    final Map<String, Object> attributesMap = new HashMap<String, Object>(CommonUtils.castValues(JsonUtils.unwrapObject(attributesJSONObject), String.class));
                    // null out every listed key
                    for (final String key : attributesMap.keySet()) {
                        attributesMap.put(key, null);
                        if (branchFlag != 0) {
                            break;
                        }
                    }
                    this.owner.manager.setAttributes(AttributeType.CUSTOM, attributesMap);
                }

                if (_metadata.has(strings[2])) {
                    this.owner.manager.syncAttribute(AttributeType.CUSTOM);
                }
            } catch (final NoSuchFieldException e) {
                Logger.infoThrowable(EventInterceptor.tag, strings[1], e);
            } catch (final IllegalAccessException e) {
                Logger.infoThrowable(EventInterceptor.tag, strings[0], e);
            } catch (final JSONException e) {
                Logger.infoThrowable(EventInterceptor.tag, strings[4], e);
            }
        }
    }

    private static String decode(final String value) {
        final char[] chars = value.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            final int key;
            switch (i % 5) {
                case 0:
                    key = 83;
                    break;
                case 1:
                    key = 102;
                    break;
                case 2:
                    key = 121;
                    break;
                case 3:
                    key = 111;
                    break;
                default:
                    key = 19;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

}
