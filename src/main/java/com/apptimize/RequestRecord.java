/*
 * Subclasses supply toJson, which may throw JSONException; debug is static and shared by every
 * record.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

// Base of the built request records; also carries an opaque flag that stays false.
public abstract class RequestRecord {
    static boolean debug;

    // Upload form of a queued entry, with its queue id and user (SyncSession.addEntry, EntryStore.load)
    JSONObject json;

    abstract JSONObject toJson() throws JSONException;
}
