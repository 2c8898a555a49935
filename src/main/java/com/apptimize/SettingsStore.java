/*
 * Persists registered settings, each pairing a parser with a value handler that owns a key, in the
 * SDK's key-value store. loadValues reads every registered key in one reader transaction, then
 * parses each text into its handler. saveValues snapshots handler values while holding the owner's
 * lock, then writes or removes each key in one editor transaction and notifies the owner. save and
 * scheduleSave defer work to a scheduler built from a SaveTask wrapping this store. Store access
 * runs with StrictMode disk writes temporarily allowed, and the prior policy is restored
 * afterwards.
 */
package com.apptimize;

import android.os.StrictMode;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SettingsStore {
    private final String tag;
    private final SdkEnvironment storage;
    public static Parser<JSONObject> objectParser;
    public static Parser<JSONArray> arrayParser;
    public static Parser<Long> longParser;
    private AppContext context;
    private final DelayedScheduler scheduler;
    private final PersistedStore owner;
    /**
     * Registration order is the order used for reads, parses and saves.
     */
    private List<ValueInfo<?>> entries;
    /**
     * Checked only by loadValues and saveValues; removeValue and scheduleSave still act after
     * close.
     */
    private boolean closed;
    /**
     * Three message prefixes filled by the static block: index 0 for save failures, 1 for number
     * parse failures and 2 for JSON parse failures.
     */
    private static final String[] keys;

    public SettingsStore(final PersistedStore owner, final SdkEnvironment sdkEnvironment, final AppContext context) {
        this.tag = SettingsStore.class.getSimpleName();
        this.entries = new ArrayList<ValueInfo<?>>();
        this.closed = false;
        this.owner = owner;
        this.storage = sdkEnvironment;
        this.context = context;
        // The scheduler is bound to this store once, at construction.
        this.scheduler = this.context.getTaskFactory().create(new SaveTask(this));
    }

    /**
     * Registration reads nothing; the value is filled only by a later loadValues. Entries sharing
     * a key share one map slot in load and save, so on save the later entry's value wins.
     */
    public <T> void register(final Parser<T> parser, final SettingValue<T> value) {
        final ValueInfo valueInfo = new ValueInfo<>();
        ValueInfo.setParser(valueInfo, parser);
        ValueInfo.setHandler(valueInfo, value);
        this.entries.add(valueInfo);
    }

    public void loadValues() {
        final boolean debug = RequestRecord.debug;
        if (this.closed) {
            return;
        }
        final HashMap<String, String> values = new HashMap<String, String>();
        // Allows disk writes on this thread for the read. The previous policy is restored in
        // finally, even if opening or reading the store throws.
        final StrictMode.ThreadPolicy oldPolicy = StrictMode.allowThreadDiskWrites();
        try {
            final StoreTransaction reader = this.storage.getStore().openReader();
            try {
                for (final ValueInfo<?> valueInfo : this.entries) {
                    // Texts are collected per key so that parsing can happen after the reader is
                    // closed.
                    final String value = reader.read(ValueInfo.getHandler(valueInfo).getKey());
                    values.put(ValueInfo.getHandler(valueInfo).getKey(), value);
                    if (debug) {
                        break;
                    }
                }
                // Commits before close. Parsing then runs outside the transaction and under the
                // restored StrictMode policy.
                reader.commit();
            }
            finally {
                reader.close();
            }
        }
        finally {
            StrictMode.setThreadPolicy(oldPolicy);
        }
        for (final ValueInfo<?> valueInfo : this.entries) {
            this.parseValue(values.get(ValueInfo.getHandler(valueInfo).getKey()), valueInfo);
            if (debug) {
                break;
            }
        }
    }

    /**
     * Null text sets the handler to null without calling the parser. A parser failure is logged
     * with the key and leaves the handler's current value untouched, because setValue is never
     * reached.
     */
    private <T> void parseValue(final String text, final ValueInfo<T> valueInfo) {
        try {
            T value = null;
            if (text != null) {
                value = ValueInfo.getParser(valueInfo).parse(text);
            }
            ValueInfo.getHandler(valueInfo).setValue(value);
        }
        catch (JSONException ex) {
            Logger.warningThrowable(this.tag, SettingsStore.keys[2] + ValueInfo.getHandler(valueInfo).getKey(), ex);
        }
        catch (NumberFormatException ex2) {
            Logger.warningThrowable(this.tag, SettingsStore.keys[1] + ValueInfo.getHandler(valueInfo).getKey(), ex2);
        }
    }

    /**
     * Does nothing after close or when storage is disabled in the config.
     */
    final void saveValues() {
        final boolean debug = RequestRecord.debug;
        if (this.closed) {
            return;
        }
        if (!this.context.getConfig().isStorageEnabled()) {
            return;
        }
        final HashMap<String, String> values = new HashMap<String, String>();
        // The owner's lock is held only while handler values are copied into the map; the store
        // write below runs outside it.
        synchronized (this.owner) {
            for (final ValueInfo<?> valueInfo : this.entries) {
                // A setting marked for removal is mapped to null, which the write loop below turns
                // into a remove.
                if (ValueInfo.getHandler(valueInfo).shouldRemove()) {
                    values.put(ValueInfo.getHandler(valueInfo).getKey(), null);
                    if (!debug) {
                        continue;
                    }
                }
                try {
                    final Object value = ValueInfo.getHandler(valueInfo).getValue();
                    // A null value is also mapped to null, so the key is removed rather than
                    // written.
                    if (value == null) {
                        values.put(ValueInfo.getHandler(valueInfo).getKey(), null);
                        if (debug) {
                            values.put(ValueInfo.getHandler(valueInfo).getKey(), value.toString());
                        }
                    }
                    else {
                        // Non-null values are stored as their toString text; for a JSONObject this
                        // is its JSON text, which the matching parser reads back on load.
                        values.put(ValueInfo.getHandler(valueInfo).getKey(), value.toString());
                    }
                }
                catch (JSONException cause) {
                    Logger.warningThrowable(this.tag, SettingsStore.keys[0] + ValueInfo.getHandler(valueInfo).getKey(), cause);
                    this.context.getEventReporter().recordData(Keys.SETTINGS_ERROR, new ErrorInfoMap(this, valueInfo, cause));
                }
                if (debug) {
                    break;
                }
            }
        }
        final StrictMode.ThreadPolicy oldPolicy = StrictMode.allowThreadDiskWrites();
        try {
            final StoreEditor editor = this.storage.getStore().openEditor();
            try {
                for (final Map.Entry<String, String> entry : values.entrySet()) {
                    // null means remove; any other text is written unchanged.
                    if (entry.getValue() != null) {
                        editor.put(entry.getKey(), entry.getValue());
                        if (!debug) {
                            continue;
                        }
                    }
                    editor.remove(entry.getKey());
                    if (debug) {
                        break;
                    }
                }
                // onSaved runs only after a commit that returns normally.
                editor.commit();
                this.owner.onSaved();
            }
            finally {
                editor.close();
            }
        }
        finally {
            StrictMode.setThreadPolicy(oldPolicy);
        }
    }

    /**
     * Removes one key at once, bypassing the scheduler and the owner's lock. Does nothing when
     * storage is disabled and does not check closed.
     */
    public void removeValue(final String key) {
        if (this.context.getConfig().isStorageEnabled()) {
            final StrictMode.ThreadPolicy oldPolicy = StrictMode.allowThreadDiskWrites();
            try {
                final StoreEditor editor = this.storage.getStore().openEditor();
                try {
                    editor.remove(key);
                    editor.commit();
                }
                finally {
                    editor.close();
                }
            }
            finally {
                StrictMode.setThreadPolicy(oldPolicy);
            }
        }
    }

    /**
     * Schedules only when storage is enabled. How an already pending save is treated is up to the
     * scheduler.
     */
    public void scheduleSave(final long delayMillis) {
        try {
            if (this.context.getConfig().isStorageEnabled()) {
                this.scheduler.scheduleAt(delayMillis);
            }
        }
        catch (NumberFormatException ex) {
            throw ex;
        }
    }

    /**
     * Schedules a save with a fixed 2000 ms delay.
     */
    public void save() {
        this.scheduleSave(2000L);
    }

    /**
     * Permanent, since nothing resets closed.
     */
    public void close() {
        this.closed = true;
    }

    // Decodes the string table, then creates the shared parsers.
    static {
        // Entries land in index order 0, 1, 2. keys is published and the three shared parsers are
        // created only after the last entry.
        final String[] decoded = new String[3];
        String[] target = decoded;
        int index = 0;
        String encoded = "";
        // Step -1 stores entry 0, step 0 stores entry 1, and step 1 stores entry 2 and finishes.
        int step = -1;
        outer:
        while (true) {
            final int currentStep = step;
            final char[] chars = encoded.toCharArray();
            final int length = chars.length;
            int position = 0;
            final int limit = length;
            final char[] buffer = chars;
            int mode;
            if (length == 1) {
                mode = 0;
            }
            else {
                mode = 1;
            }
            while (true) {
                // Each character is XORed once with a key chosen by its position modulo five.
                if (mode == 0) {
                    char[] work = buffer;
                    int at = position;
                    while (true) {
                        final char ch = work[at];
                        final int key;
                        switch (position % 5) {
                            case 0:
                                key = 91;
                                break;
                            case 1:
                                key = 10;
                                break;
                            case 2:
                                key = 93;
                                break;
                            case 3:
                                key = 89;
                                break;
                            default:
                                key = 69;
                                break;
                        }
                        work[at] = (char) (ch ^ key);
                        position++;
                        if (limit != 0) {
                            break;
                        }
                        work = buffer;
                        at = limit;
                    }
                    mode = 1;
                    continue;
                }
                if (limit <= position) {
                    final String value = new String(buffer).intern();
                    switch (currentStep) {
                        case 0:
                            target[index] = value;
                            target = decoded;
                            index = 2;
                            encoded = "";
                            step = 1;
                            continue outer;
                        case 1:
                            target[index] = value;
                            keys = decoded;
                            objectParser = new JsonObjectParser();
                            arrayParser = new JsonArrayParser();
                            longParser = new LongParser();
                            break outer;
                        default:
                            target[index] = value;
                            target = decoded;
                            index = 1;
                            encoded = "";
                            step = 0;
                            continue outer;
                    }
                }
                mode = 0;
            }
        }
    }
}
