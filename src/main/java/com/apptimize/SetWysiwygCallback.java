/*
 * When an activity resumes, passes the stored WYSIWYG JSON and that activity to the listener's
 * ViewTracker for applying.
 */
package com.apptimize;

import android.app.Activity;

import org.json.JSONObject;

class SetWysiwygCallback extends ActivityCallback {
    final JSONObject wysiwygData;
    final CommandListener listener;

    SetWysiwygCallback(CommandListener listener, JSONObject wysiwygData) {
        this.listener = listener;
        this.wysiwygData = wysiwygData;
    }

    @Override
    public void onActivityResumed(Activity activity) {
        ViewTracker.applyWysiwygJson(listener.viewTracker, activity, wysiwygData);
    }
}
