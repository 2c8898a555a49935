/*
 * Holds an app key and a JSONObject. getTemplates copies the top-level entries into a new HashMap
 * on every call, so adding or removing map entries never changes the document's content. EMPTY and
 * DEFAULTS both have no key and an empty object.
 */
package com.apptimize;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

// A server configuration document for one app key; its content maps names (such as URL paths) to values.
public class ConfigDocument {
    static final ConfigDocument EMPTY = new ConfigDocument(null, new JSONObject());
    static final ConfigDocument DEFAULTS = new ConfigDocument(null, new JSONObject());

    private final String key;
    private final JSONObject content;

    ConfigDocument(String key, JSONObject content) {
        this.key = key;
        this.content = content;
    }

    String getKey() {
        return key;
    }

    JSONObject getContent() {
        return content;
    }

    Map<String, Object> getTemplates() {
        Map<String, Object> templates = new HashMap<String, Object>();
        for (Iterator<String> names = content.keys(); names.hasNext(); ) {
            String name = names.next();
            templates.put(name, content.opt(name));
        }
        return templates;
    }
}
