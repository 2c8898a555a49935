/*
 * Sends the editor, over a command channel, a JSON description of the current activity. The view
 * tracker builds the description and the session identifier tags it, whenever refresh, update or
 * apply is called. It also asks the editor for images by address. Nothing is sent without a
 * channel, and update also needs a connected channel and a current activity.
 */
package com.apptimize;

import android.app.Activity;

import java.net.URI;

import org.json.JSONException;
import org.json.JSONObject;

class ScreenReporter {
    // hidden: the keys of the session identifier, of the screen description and of the image asked of the editor
    private static final String[] keys = {"", "", ""};

    final ViewTracker tracker;
    final CommandChannel channel;
    final AppContext state;
    final MainThread mainThread;
    /**
     * Set by setIdentifier and null until then.
     */
    private String identifier;

    ScreenReporter(ViewTracker tracker, CommandChannel channel, AppContext state, MainThread mainThread) {
        this.tracker = tracker;
        this.channel = channel;
        this.state = state;
        this.mainThread = mainThread;
    }

    void setIdentifier(String identifier) {
        this.identifier = identifier;
    }

    void refresh() {
        update();
    }

    // Sends the editor the description of the current screen.
    void update() {
        Activity activity = mainThread.getCurrentActivity();
        // Returns quietly when there is no channel, no current activity or no connection, so a
        // call made before connecting does nothing.
        if (channel == null || activity == null || !channel.isConnected()) {
            return;
        }
        try {
            JSONObject screen = new JSONObject();
            screen.put(keys[0], identifier);
            screen.put(keys[1], tracker.buildActivityJson(activity));
            channel.send(screen);
        } catch (JSONException e) {
            // On a JSON error the description is not sent; the error is logged with the
            // identifier.
            Logger.warningThrowable(ViewTracker.TAG, identifier, e);
        }
    }

    // An editor command about the screen: answered with the screen as it is now.
    void apply(JSONObject command) {
        // The content of the command is not read.
        update();
    }

    // Asks the editor for an image it hosts; its reply comes back as a command (CommandListener.respond).
    void requestImage(URI uri) {
        // Unlike update, this does not check that the channel is connected.
        if (channel == null) {
            return;
        }
        try {
            channel.send(new JSONObject().put(keys[2], uri.toString()));
        } catch (JSONException e) {
            Logger.warningThrowable(ViewTracker.TAG, uri.toString(), e);
        }
    }
}
