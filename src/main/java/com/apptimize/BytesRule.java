/*
 * A Rule whose JSON form is always a new, empty object.
 */
package com.apptimize;

import org.json.JSONObject;

class BytesRule extends Rule {
    @Override
    Object toJson() {
        return new JSONObject();
    }
}
