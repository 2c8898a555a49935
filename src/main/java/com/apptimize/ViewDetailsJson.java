/*
 * Fills itself, once at construction, with the view's id and its visibility constant as two JSON
 * entries, ready to send as is.
 */
package com.apptimize;

import android.view.View;

import org.json.JSONException;
import org.json.JSONObject;

// A view's id and visibility for the editor.
class ViewDetailsJson extends JSONObject {
    // hidden: the keys of the id and the visibility
    private static final String[] keys = {"", ""};

    ViewDetailsJson(ViewNode node, View view) {
        try {
            put(keys[0], view.getId());
            put(keys[1], view.getVisibility());
        } catch (JSONException e) {
            // put declares the checked JSONException, so it is rethrown unchecked and the
            // constructor declares nothing.
            throw new IllegalStateException(e);
        }
    }
}
