/*
 * Holds the current ConfigDocument for one key and re-applies that key whenever a document is
 * built, set or reset. setConfig stores the re-keyed document, notifies one ConfigListener, and
 * records the change through an EventLogger that runs on the context's worker, passing a checksum
 * of the stored content. load, save and onSaved do nothing, so the config lives only in memory.
 * The public accessors synchronize on the instance.
 */
package com.apptimize;

import java.lang.reflect.Method;
import org.json.JSONException;

public class RemoteConfig implements PersistedStore {
    private AppContext context;
    private EventLogger invoker;
    private ConfigListener listener;
    private String key;
    private ConfigDocument config;
    private static final String[] strings = {
            decode(""),
            decode(""),
            decode(""),
            decode(""),
    };
    private static final String tag = RemoteConfig.class.getSimpleName();

    // XOR-decodes an obfuscated string literal
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 28;
                    break;
                case 1:
                    key = 23;
                    break;
                case 2:
                    key = 56;
                    break;
                case 3:
                    key = 67;
                    break;
                default:
                    key = 16;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

    /**
     * Starts from the empty document carrying this key. If the reflective method lookup fails, the
     * error is logged instead of thrown, and invoker is left unset.
     */
    public RemoteConfig(AppContext context, String key) {
        this.context = context;
        this.key = key;
        ConfigDocumentBuilder builder = new ConfigDocumentBuilder(ConfigDocument.EMPTY);
        builder.withKey(this.key);
        this.config = builder.build();
        try {
            Method target = EventLoggerBuilder.findMethod(RemoteConfig.class, "", ConfigDocument.class);
            this.invoker = new EventLoggerBuilder(this).
                    bind(strings[0], target).
                    build(context.getWorker());
        } catch (NoSuchMethodException e) {
            Logger.errorTaggedThrowable(tag, strings[1], e);
        }
    }

    @Override
    public long checksum() {
        try {
            return CryptoUtils.checksumMap(JsonUtils.unwrapObject(this.config.getContent()));
        } catch (JSONException e) {
            context.getEventReporter().recordException(Keys.TIMESTAMP_PARSE_ERROR, e);
            return 0L;
        }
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

    public synchronized void resetConfig() {
        // Merges the defaults into the current document, re-applies the key, and then goes through
        // setConfig so the listener and logger see the reset.
        ConfigDocumentBuilder builder = new ConfigDocumentBuilder(config);
        builder.merge(ConfigDocument.DEFAULTS);
        builder.withKey(key);
        setConfig(builder.build());
    }

    /**
     * The listener runs after the new document is stored, so getConfig called from the callback
     * returns it. The logger gets the caller's document, not the re-keyed copy.
     */
    public synchronized void setConfig(ConfigDocument config) {

        ConfigDocumentBuilder builder = new ConfigDocumentBuilder(config);
        builder.withKey(key);
        this.config = builder.build();
        if (this.listener != null) {
            this.listener.onConfigChanged();
        }
        this.invoker.record(strings[2], checksum(), new Object[]{config});
    }

    public synchronized ConfigDocument getConfig() {
        return this.config;
    }

    /**
     * Only one listener is kept; replacing an existing one logs an error but still replaces it.
     */
    public synchronized void setConfigListener(ConfigListener listener) {
        if (this.listener != null) {
            Logger.error(tag, strings[3]);
        }
        this.listener = listener;
    }
}
