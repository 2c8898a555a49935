/*
 * Makes sure every image URI named in experiment payloads has a decoded drawable in memory before
 * a completion task runs. resolveUris passes each payload entry whose name is an image property
 * through a converter that feeds the shared UriCollector. fetchAll then routes each uncached URI
 * by scheme to the screen listener or the downloader, or drops it, and tracks outstanding ones in
 * pendingUris. onBitmapLoaded, onLoadFailed and handleResponse shrink that set and call
 * checkComplete. Each fetchAll bumps requestCounter, so late results from an older batch cannot
 * fire completion.
 */
package com.apptimize;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;

import org.json.JSONException;
import org.json.JSONObject;

public class ImageCache implements Loadable, PersistedStore {

    static final String TAG;
    static boolean debugMode;
    /**
     * Membership in this set decides which payload entries are scanned for URIs and which property
     * names get a converter.
     */
    private static final Set<String> IMAGE_PROPERTIES;
    private static final String[] STRINGS;

    final AppContext appConfig;
    private final Context appContext;
    /**
     * A URI present here is never fetched again by fetchAll and counts as cached for isCached.
     */
    Map<URI, Drawable> bitmapCache;
    Map<Integer, List<SdkTask>> callbacks;
    EventLogger markUsedHandler;
    final ImageDownloader downloader;
    private Map<String, Converter<?, ?>> converters;
    final DiskCache diskCache;
    EventLogger startLoadHandler;
    private UriCollector uriCollector;
    ScreenReporter listener;
    private final MainThread mainThread;
    /**
     * URIs of the latest batch still awaiting a result; fetchAll clears it, so only one batch is
     * tracked at a time.
     */
    private Set<URI> pendingUris;
    /**
     * Filled only for URIs sent to the listener, and never cleared here, so an id from an older
     * batch can remain.
     */
    private Map<URI, Integer> requestIds;
    private int requestCounter;
    int localIds;
    /**
     * Weak keys, but bitmapCache keeps each drawable strongly reachable, so entries for cached
     * images stay.
     */
    Map<Drawable, URI> uriByDrawable;

    public static boolean isImageProperty(String name) {
        return IMAGE_PROPERTIES.contains(name);
    }

    /**
     * A malformed string is logged and ignored, leaving the disk cache untouched.
     */
    private void markUriUsed(String uriString) {
        URI uri = null;
        try {
            uri = new URI(uriString);
        } catch (URISyntaxException e) {
            Logger.warningTaggedThrowable(TAG, STRINGS[14], e);
        }
        if (uri != null) {
            this.diskCache.markUsed(uri);
        }
    }

    private void startLoad(String uriString) {
        // The worker's thread check runs before anything else; this method is reached through
        // startLoadHandler, which is built on the same worker.
        this.appConfig.getWorker().checkThread();
        URI uri = null;
        try {
            uri = new URI(uriString);
        } catch (URISyntaxException e) {
            Logger.warningTaggedThrowable(TAG, STRINGS[0], e);
        }
        if (uri != null) {
            List<URI> roots = new LinkedList<>();
            roots.add(uri);
            // Loads the single URI as its own batch, replacing any batch in progress.
            fetchAll(roots, new StartLoadCallback(this));
        }
    }

    /**
     * Zero checksum and empty hooks: this store keeps nothing of its own; image bytes go through
     * diskCache.
     */
    @Override
    public long checksum() {
        return 0;
    }

    @Override
    public void load() {
    }

    @Override
    public void save() {
    }

    @Override
    public void onSaved() {
    }

    public ImageCache(Context context, MainThread mainThread, ExecutorService executorService, NetworkProvider networkProvider, AppContext appConfig) {
        this.bitmapCache = new HashMap();
        this.uriByDrawable = new WeakHashMap();
        this.pendingUris = new HashSet();
        this.requestIds = new HashMap();
        this.callbacks = new ConcurrentHashMap();
        this.diskCache = new DiskCache(this, null);
        this.requestCounter = 0;
        this.appContext = context.getApplicationContext();
        this.mainThread = mainThread;
        this.appConfig = appConfig;
        // Binds the private string handlers so the event loop can invoke them.
        this.startLoadHandler = new EventLoggerBuilder(this).bind(STRINGS[22], 1, args -> startLoad((String) args[0])).build(appConfig.getWorker());
        this.markUsedHandler = new EventLoggerBuilder(this).bind(STRINGS[24], 1, args -> markUriUsed((String) args[0])).build(appConfig.getWorker());
        // Download results come back through DownloadHandler; the downloader shares diskCache with
        // this instance.
        this.downloader = new ImageDownloader(new DownloadHandler(this, null), context, executorService, networkProvider, this.diskCache);
        this.uriCollector = new UriCollector(this, null);
        this.converters = new HashMap();
        // Each converter is built around the same uriCollector, so every image property adds to
        // one URI list.
        for (String key : IMAGE_PROPERTIES) {
            this.converters.put(key, PayloadRegistry.create(this.uriCollector));
        }
    }

    public Resources getResources() {
        return this.appContext.getResources();
    }

    public void setListener(ScreenReporter listener) {
        this.listener = listener;
    }

    /**
     * A value of the wrong JSON type is rejected, not coerced: with a converter whose JSON type is
     * String, a JSONObject value throws a JSONException with the value appended.
     */
    private static <S, T> void applyValue(Converter<S, T> converter, Object value) throws JSONException, PayloadParseException {
        if (converter.getJsonType().isInstance(value)) {
            converter.deserialize(converter.getJsonType().cast(value));
            return;
        }
        throw new JSONException(STRINGS[13] + value);
    }

    /**
     * Synchronized because uriCollector is shared and reset per call. The try wraps the whole
     * loop, so the first bad entry stops the scan, but URIs collected before it are still
     * returned.
     */
    private synchronized List<URI> resolveUris(List<PayloadBundle> payload) {
        List<JsonItem> events = PayloadBundle.mergeEvents(payload);
        this.uriCollector.reset();
        try {
            for (JsonItem event : events) {
                if ((event instanceof JsonEntry) && this.converters.containsKey(((JsonEntry) event).getName())) {
                    applyValue(this.converters.get(((JsonEntry) event).getName()), ((JsonEntry) event).getValue());
                }
            }
        } catch (JSONException e) {
            Logger.warningTaggedThrowable(TAG, STRINGS[8], e);
        } catch (PayloadParseException e) {
            Logger.warningTaggedThrowable(TAG, STRINGS[9], e);
        }
        return this.uriCollector.collectUris();
    }

    public void load(List<PayloadBundle> payload, SdkTask onComplete) {
        List<URI> roots = resolveUris(payload);
        // With no URIs, the callback runs at once on the caller's thread and requestCounter is
        // left alone.
        if (roots.isEmpty()) {
            onComplete.run();
        } else {
            fetchAll(roots, onComplete);
        }
    }

    private synchronized void fetchAll(List<URI> roots, SdkTask onComplete) {
        this.requestCounter++;
        // Dropping the earlier batch's pending set and callbacks means its completion task is
        // never posted.
        this.pendingUris.clear();
        this.callbacks.clear();
        for (URI uri : roots) {
            if (!this.bitmapCache.containsKey(uri)) {
                Logger.debugTagged(TAG, STRINGS[6] + uri);
                this.pendingUris.add(uri);
                String scheme = uri.getScheme();
                // URIs with this scheme can only be served by the listener; without one they are
                // dropped so the batch can still finish.
                if (STRINGS[7].equals(scheme)) {
                    if (this.listener != null) {
                        this.requestIds.put(uri, this.requestCounter);
                        this.listener.requestImage(uri);
                    } else {
                        this.pendingUris.remove(uri);
                    }
                } else if (STRINGS[3].equals(scheme) || STRINGS[5].equals(scheme)) {
                    this.downloader.download(uri, this.requestCounter);
                } else if (STRINGS[4].equals(scheme)) {
                    this.pendingUris.remove(uri);
                } else {
                    Logger.warningTagged(TAG, STRINGS[2] + uri);
                    this.pendingUris.remove(uri);
                }
            }
        }
        // The callback is registered after dispatch, yet results cannot complete the batch first:
        // onBitmapLoaded and onLoadFailed synchronize on this instance and wait for fetchAll to
        // return.
        this.callbacks.put(this.requestCounter, new ArrayList());
        this.callbacks.get(this.requestCounter).add(onComplete);
        // Completes immediately when nothing was left pending; for example, roots of one cached
        // URI and one with an unknown scheme leave the set empty.
        checkComplete(this.requestCounter);
    }

    private synchronized void checkComplete(int requestId) {
        // Results tagged with an older id are ignored here, even though they still removed their
        // URI from pendingUris.
        if (requestId == this.requestCounter) {
            if (this.pendingUris.isEmpty()) {
                this.mainThread.post(new CompletionCallback(this, requestId));
                // The flush runs after the completion task is posted, not after it has run.
                this.diskCache.flush();
            }
        }
    }

    /**
     * It does not check for completion; onBitmapLoaded does that, while loadPreprocessed calls
     * this with no batch in progress.
     */
    private synchronized void cacheBitmap(URI uri, Bitmap bitmap) {
        BitmapDrawable drawable = new BitmapDrawable(this.appContext.getResources(), bitmap);
        this.diskCache.markUsed(uri);
        this.bitmapCache.put(uri, drawable);
        this.uriByDrawable.put(drawable, uri);
        this.pendingUris.remove(uri);
    }

    final synchronized void onLoadFailed(URI uri, int requestId) {
        this.pendingUris.remove(uri);
        checkComplete(requestId);
    }

    final synchronized void onBitmapLoaded(URI uri, Bitmap bitmap, int requestId) {
        Logger.infoTagged(TAG, STRINGS[15] + uri);
        cacheBitmap(uri, bitmap);
        checkComplete(requestId);
    }

    /**
     * Only strings starting with the expected prefix are decoded; anything else throws an
     * IOException carrying the whole input.
     */
    private byte[] decodeDataUri(String dataUri) throws IOException {
        if (dataUri.startsWith(STRINGS[10])) {
            return Base64Util.decode(dataUri.substring(STRINGS[11].length()));
        }
        throw new IOException(STRINGS[12] + dataUri);
    }

    public void handleResponse(JSONObject response) {
        byte[] data;
        try {
            data = decodeDataUri(response.getString(STRINGS[21]));
            Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
            URI uri = new URI(response.getString(STRINGS[17]));
            // Bytes are stored on disk before the id lookup, so responses for URIs this instance
            // never requested are persisted too.
            this.diskCache.store(uri, data);
            if (this.requestIds.containsKey(uri)) {
                // Uses the id recorded when the URI was sent; if a newer batch has started,
                // checkComplete ignores it.
                onBitmapLoaded(uri, bitmap, this.requestIds.get(uri));
            } else {
                Logger.infoTagged(TAG, STRINGS[20] + uri);
            }
        } catch (JSONException e) {
            Logger.infoTaggedThrowable(TAG, STRINGS[19], e);
        } catch (IOException e) {
            Logger.infoTaggedThrowable(TAG, STRINGS[18], e);
        } catch (URISyntaxException e) {
            Logger.infoTaggedThrowable(TAG, STRINGS[16], e);
        }
    }

    @Override
    public void load(ExperimentBase experiment, SdkTask onComplete) {
        load(experiment.getPayloads(), onComplete);
    }

    @Override
    public void loadPreprocessed(ExperimentBase experiment, SdkTask onComplete) {
        // Fetches one URI at a time, blocking; the first failure stops the loop, and onComplete
        // still runs on the calling thread.
        for (URI uri : resolveUris(experiment.getPayloads())) {
            Bitmap bitmap = this.downloader.fetchBlocking(uri);
            if (bitmap == null) {
                Logger.warningTagged(TAG, String.format(STRINGS[1], uri));
                break;
            }
            cacheBitmap(uri, bitmap);
        }
        onComplete.run();
    }

    public DrawableMapper newDrawableMapper() {
        return new DrawableUriMap(this);
    }

    /**
     * An empty URI list yields true.
     */
    public synchronized boolean isCached(List<PayloadBundle> payloads) {
        for (URI uri : resolveUris(payloads)) {
            if (!this.bitmapCache.containsKey(uri)) {
                return false;
            }
        }
        return true;
    }

    static {
        // Each literal is unmasked with a repeating five-value XOR key.
        String[] encoded = {
                "", "", "", "", "",
                "", "", "", "", "",
                "", "", "", "", "",
                "", "", "", "", "",
                "", "", "", "", ""
        };
        String[] strArr = new String[25];
        for (int index = 0; index < encoded.length; index++) {
            char[] charArray = encoded[index].toCharArray();
            for (int i2 = 0; i2 < charArray.length; i2++) {
                // Same five-position key cycle as above, with different key values.
                int i3 = i2 % 5;
                charArray[i2] = (char) (charArray[i2] ^ (i3 == 0 ? 56 : i3 == 1 ? 58 : i3 == 2 ? 24 : i3 == 3 ? 87 : 124));
            }
            strArr[index] = new String(charArray).intern();
        }
        STRINGS = strArr;
        TAG = ImageCache.class.getSimpleName();
        // Wrapped so callers of isImageProperty cannot change the set.
        IMAGE_PROPERTIES = Collections.unmodifiableSet(new ImagePropertyNames());
    }
}
