/*
 * A callback for an HTTP fetch that keeps only the connection passed to onSuccess and drops the
 * response string. It stores that connection in an AtomicReference shared with the code that built
 * the callback. onFailure and onStart do nothing, and onComplete writes one info log line under
 * ConnectionFetcher.TAG.
 */
package com.apptimize;

import java.net.HttpURLConnection;
import java.util.concurrent.atomic.AtomicReference;

class HttpConnectionCallback implements Callback<String> {

    final ConnectionFetcher owner;
    final AtomicReference<HttpURLConnection> successConnection;

    private static final String logKey = decode("");

    // Strings are stored XOR-masked and unmasked when the class loads
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            // The mask key cycles by position mod 5, so index 7 gives 7 % 5 = 2 and that char is
            // XORed with 36.
            switch (i % 5) {
                case 0:
                    key = 125;
                    break;
                case 1:
                    key = 68;
                    break;
                case 2:
                    key = 36;
                    break;
                case 3:
                    key = 41;
                    break;
                default:
                    key = 53;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        // intern hands back the pooled canonical instance of the unmasked text.
        return new String(chars).intern();
    }

    HttpConnectionCallback(ConnectionFetcher owner,
                           AtomicReference<HttpURLConnection> successConnectionRet) {
        this.owner = owner;
        this.successConnection = successConnectionRet;
    }

    @Override
    public void onSuccess(String s, HttpURLConnection urlConnection) {
        // Each success overwrites the reference, so after several successes it holds the last
        // connection, while onFailure leaves it as it was.
        successConnection.set(urlConnection);
    }

    @Override
    public void onFailure() {
    }

    @Override
    public void onStart() {

    }

    @Override
    public void onComplete() {
        Logger.infoTagged(ConnectionFetcher.TAG, logKey);
    }
}
