/*
 * Implements CommandDelegate for one ViewTracker. refresh refreshes the tracker at once, and
 * update goes through the dispatcher to the current activity. respond feeds the tracker's image
 * cache. The remaining commands all go to ViewTracker.applyWysiwyg.
 */
package com.apptimize;

import org.json.JSONObject;

// ViewTracker's delegate for the editor link's visual commands.
class CommandListener implements CommandDelegate {
    final ViewTracker viewTracker;

    CommandListener(ViewTracker viewTracker, Object unused) {
        this.viewTracker = viewTracker;
    }

    @Override
    public void refresh() {
        viewTracker.refreshNow();
    }

    // a preview of styles: applied to the resumed Activity once its images are loaded
    @Override
    public void update(JSONObject cmd) {
        viewTracker.dispatcher.withActivity(new SetWysiwygCallback(this, cmd));
    }

    @Override
    public void process(JSONObject cmd) {
        // process, report, apply and execute all take this same path, so they behave alike in this
        // class.
        ViewTracker.applyWysiwyg(viewTracker, cmd);
    }

    @Override
    public void report(JSONObject cmd) {
        ViewTracker.applyWysiwyg(viewTracker, cmd);
    }

    // the editor's reply to ScreenReporter.requestImage: the image, for the load that waits on it
    @Override
    public void respond(JSONObject cmd) {
        viewTracker.imageCache.handleResponse(cmd);
    }

    @Override
    public void apply(JSONObject cmd) {
        ViewTracker.applyWysiwyg(viewTracker, cmd);
    }

    @Override
    public void execute(JSONObject cmd) {
        ViewTracker.applyWysiwyg(viewTracker, cmd);
    }
}
