/*
 * Runs as an SdkTask. It opens the parent's URL with 15-second connect and read timeouts, reads
 * the body as UTF-8 lines and reports the set of trimmed non-empty lines through a
 * SetResponseListener. A non-2xx status calls onError, and an IOException calls onCancel. The
 * connection is always disconnected in finally.
 */
package com.apptimize;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Set;

// Fetches the group list at a URL: one member per line of the body
class FetchJob extends SdkTask {
    private static final int TIMEOUT_MS = 15000;

    final FetchUrlTask parent;

    FetchJob(FetchUrlTask parent) {
        this.parent = parent;
    }

    @Override
    public void run() {
        final Callback<Set<String>> callback = new SetResponseListener(this);
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(parent.url).openConnection();
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            // Integer division groups status codes: 204 / 100 is 2 and is accepted, 301 / 100 is 3
            // and is rejected. A -1 status gives 0, so it is rejected as well.
            if (connection.getResponseCode() / 100 != 2) {
                callback.onError();
                return;
            }
            final Set<String> members = new HashSet<>();
            try (BufferedReader reader = new BufferedReader(
                    new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8))) {
                for (String line = reader.readLine(); line != null; line = reader.readLine()) {
                    // Lines are trimmed and blank ones skipped; since members is a set, " a " and
                    // "a" end up as one member.
                    if (!line.trim().isEmpty()) {
                        members.add(line.trim());
                    }
                }
            }
            // Called before the finally block disconnects, so the listener can still read from the
            // connection.
            callback.onSuccess(members, connection);
        } catch (IOException e) {
            callback.onCancel();
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
