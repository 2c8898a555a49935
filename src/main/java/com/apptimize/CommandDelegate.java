/*
 * The editor commands a visual-editor link can hand to a delegate; every command except refresh
 * carries its JSON.
 */
package com.apptimize;

import org.json.JSONObject;

// Runs the editor's visual-editor commands (ViewTracker's CommandListener).
interface CommandDelegate {
    void refresh();

    void update(JSONObject cmd);

    void process(JSONObject cmd);

    void report(JSONObject cmd);

    void respond(JSONObject cmd);

    void apply(JSONObject cmd);

    void execute(JSONObject cmd);
}
