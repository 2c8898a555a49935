/*
 * Copies a base document's key and entries into an insertion-ordered map. Each later merge
 * overwrites entries with the same name, so the last merge wins. build wraps the accumulated map
 * in a new ConfigDocument and never modifies the base.
 */
package com.apptimize;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONObject;

// Builds a ConfigDocument from another one: set its app key, lay other documents' entries over it.
class ConfigDocumentBuilder {
    private String key;
    private final Map<String, Object> content = new LinkedHashMap<String, Object>();

    ConfigDocumentBuilder(ConfigDocument base) {
        this.key = base.getKey();
        merge(base);
    }

    ConfigDocumentBuilder withKey(String key) {
        this.key = key;
        return this;
    }

    ConfigDocumentBuilder merge(ConfigDocument other) {
        JSONObject source = other.getContent();
        for (Iterator<String> names = source.keys(); names.hasNext(); ) {
            String name = names.next();
            // An existing name keeps its first position but takes the new value; for example, a
            // base with a=1 merged with a=2 leaves a=2.
            content.put(name, source.opt(name));
        }
        return this;
    }

    ConfigDocument build() {
        return new ConfigDocument(key, new JSONObject(content));
    }
}
