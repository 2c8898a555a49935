/*
 * Reads the owner's fields at each event, so the hello carries whatever app key, user id and
 * device id the CommandChannel holds at connect time. Each message is handed to handleCommand
 * together with the owner's context.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

// CommandChannel's side of the link: a hello and the variables on connect, commands as they come.
class TransportListener implements ConnectionHandler {
    private static final String TAG = TransportListener.class.getSimpleName();

    final CommandChannel owner;

    TransportListener(CommandChannel owner, PlaceholderMarker accessTag) {
        this.owner = owner;
    }

    @Override
    public void onConnected() {
        JSONObject hello = new JSONObject();
        try {
            hello.put("appKey", owner.appKey);
            hello.put("userId", owner.userId);
            hello.put("deviceId", owner.deviceId);
        } catch (JSONException e) {
            // If the hello cannot be built, nothing is sent, not even the variables.
            Logger.errorSilentThrowable(TAG, owner.appKey, e);
            return;
        }
        // The hello always goes out before the variables.
        owner.transport.send(hello);
        owner.sendVariables();
    }

    // A command that fails reaches RealtimeClient.onError through the socket, which logs it
    @Override
    public void onMessage(JSONObject message) {
        owner.handleCommand(message, owner.context);
    }

    // Held messages wait again for the editor to ask for them
    @Override
    public void onDisconnected() {
        owner.setUploading(false);
    }
}
