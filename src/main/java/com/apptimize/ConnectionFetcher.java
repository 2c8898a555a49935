/*
 * Each run makes one conditional GET for the metadata URL. A 2xx body that parses as an
 * ExperimentSpec goes to runExperimentWithCallback, with the URL's checksum as the event name and
 * the response ETag as the event value. That stored value is what later runs send back as
 * If-None-Match. handleSyncRequest is called with 1 before every attempt and with -1 in finally,
 * so the calls always pair up.
 */
package com.apptimize;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONException;
import org.json.JSONObject;

// The HTTP fetch engine: downloads the experiment metadata on the SDK's worker, sending the etag of the state it has,
// and hands a changed document to the ExperimentManager with its address's hash and its etag. A failed request or a
// document that does not parse leaves the state as it was.
class ConnectionFetcher implements Runnable {
    static final String TAG = ConnectionFetcher.class.getSimpleName();
    private static final int TIMEOUT_MS = 15000;

    // the metadata server's address; the start adds the app key
    static String address = "".intern();

    private final ExperimentManager manager;
    private final AppContext context;
    private final String url;
    private final String urlHash;
    private volatile Future<?> repeating;

    ConnectionFetcher(ExperimentManager manager, AppContext context, String url) {
        this.manager = manager;
        this.context = context;
        this.url = url;
        // The decimal form of the URL's checksum, fixed for each fetcher, so every download from
        // this address is stored under the same event name.
        this.urlHash = String.valueOf(CryptoUtils.checksumValue(url));
    }

    // One download now, then one every polling interval if there is one
    void start(Long pollingInterval) {
        if (pollingInterval == null) {
            context.getWorker().executor.execute(this);
        } else {
            // The fixed delay counts from the end of one run to the start of the next, and an
            // initial delay of 0 starts the first run at once.
            repeating = context.getWorker().executor.scheduleWithFixedDelay(this, 0, pollingInterval,
                    TimeUnit.MILLISECONDS);
        }
    }

    @Override
    public void run() {
        if (manager.stopped) { // the download ends with the SDK
            if (repeating != null) {
                repeating.cancel(false);
            }
            return;
        }
        manager.handleSyncRequest(1);
        AtomicReference<HttpURLConnection> success = new AtomicReference<>();
        Callback<String> callback = new HttpConnectionCallback(this, success);
        callback.onStart();
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            ExperimentState state = manager.getCurrentState();
            if (state != null && state.getEventValue() != null) {
                connection.setRequestProperty("If-None-Match", state.getEventValue());
            }
            int status = connection.getResponseCode();
            // A 304 means the stored state already matches. The return still passes through
            // finally, so the connection is closed and the -1 is sent.
            if (status == HttpURLConnection.HTTP_NOT_MODIFIED) {
                return;
            }
            // Any other status outside 2xx, such as 404 (404 / 100 = 4), is turned into an
            // IOException and handled as a failed request.
            if (status / 100 != 2) {
                throw new IOException(String.valueOf(status));
            }
            String body = new String(CryptoUtils.readStream(connection.getInputStream()), StandardCharsets.UTF_8);
            callback.onSuccess(body, connection);
            ExperimentSpec spec = ExperimentSpec.fromJson(new JSONObject(body), context);
            manager.runExperimentWithCallback(spec, urlHash, success.get().getHeaderField("ETag"), null);
        } catch (IOException e) {
            Logger.warningThrowable(TAG, REQUEST_FAILED, e);
            callback.onFailure();
        } catch (JSONException | ValidationException e) {
            Logger.errorThrowable(TAG, NOT_PARSED, e);
            context.getEventReporter().recordException(Keys.ERROR, e);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
            callback.onComplete();
            manager.handleSyncRequest(-1);
        }
    }

    private static final String REQUEST_FAILED = "".intern();
    private static final String NOT_PARSED = "".intern();
}
