package com.apptimize;

import android.app.Activity;

import org.json.JSONObject;

class SetWysiwygCallback extends ActivityCallback {
    final JSONObject wysiwygData;
    final CommandListener outer;

    SetWysiwygCallback(CommandListener outer, JSONObject wysiwygdata) {
        this.outer = outer;
        this.wysiwygData = wysiwygdata;
    }

    @Override
    public void onActivityResumed(Activity activity) {
        ViewTracker.applyWysiwygJson(outer.viewTracker, activity, wysiwygData);
    }
}
