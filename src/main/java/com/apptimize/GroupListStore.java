/*
 * Keeps the per-URL member sets in one unmodifiable map. Every change replaces the whole map and
 * never edits it in place, so a map already returned by getGroupLists stays unchanged afterwards.
 * putGroupList and retainKeys build a new map and pass it to storeGroupLists, which installs it
 * and records an event carrying the new checksum. Saving and loading go through the SettingsStore
 * and a GroupListSetting, and onSaved checkpoints the checksum. Map reads and writes are
 * synchronized on the store instance, which GroupListSetting also locks.
 */
package com.apptimize;

import java.lang.reflect.Method;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;

/**
 * Holds the group lists (the members fetched per URL) for the current user.
 */
public class GroupListStore implements PersistedStore {

    final GroupListCallbacks callbacks;
    final MainThread mainThread;
    final ExecutorService executor;


    public Loadable getFetcher() {
        return fetcher;
    }

    public synchronized void setDataSource(DataSource dataSource) {
        this.dataSource = dataSource;
    }


    public GroupListStore(SdkEnvironment env, AppContext context, GroupListCallbacks callbacks, MainThread mainThread, ExecutorService executor) {
        this.settingsStore = new SettingsStore(this, env, context);
        this.callbacks = callbacks;
        this.fetcher = new UrlFetcher(this);
        this.context = context;
        this.executor = executor;
        this.mainThread = mainThread;
        // The setting must be registered before load(), at the end of the constructor, calls
        // loadValues, so that the saved JSON reaches GroupListSetting.setValue.
        this.settingsStore.register(SettingsStore.objectParser, new GroupListSetting(this));

        try {
            // On NoSuchMethodException the error is logged and recorder is left unset;
            // construction still goes on to load().
            final Method method = EventLoggerBuilder.findMethod(GroupListStore.class, "", Map.class);
            this.recorder = new EventLoggerBuilder(this).bind(strings[2], method).build(context.getWorker());
        } catch (final NoSuchMethodException ex) {
            Logger.errorTaggedThrowable(TAG, strings[3], ex);
        }

        load();
    }

    private final SettingsStore settingsStore;
    private EventLogger recorder;
    private final UrlFetcher fetcher;

    @Override
    public synchronized long checksum() {
        // Runs under the lock so the checksum matches the installed map. storeGroupLists calls it
        // while already holding the lock, which Java's reentrant monitors allow.
        return CryptoUtils.checksumMap(groupListsByUrl);
    }

    @Override
    public synchronized void load() {
        settingsStore.loadValues();
    }

    @Override
    public void save() {
        settingsStore.save();
    }

    @Override
    public void onSaved() {
        recorder.checkpoint(checksum());
    }

    private synchronized void storeGroupLists(Map<String, Set<String>> values)
    {
        // Copies the incoming map before wrapping it, so a caller that keeps and changes its own
        // map cannot change the store's map.
        groupListsByUrl = Collections.unmodifiableMap(new HashMap<>(values));
        recorder.record(strings[0], checksum(), groupListsByUrl);
    }

    public synchronized void putGroupList(String key, Set<String> value)
    {
        // Copy-on-write. For example, with {a:[x]}, putGroupList("b", [y]) builds a new map
        // {a:[x], b:[y]} and installs it. An existing key is replaced, not merged.
        Map<String, Set<String>> newKeys = new HashMap<>(groupListsByUrl);
        newKeys.put(key, value);
        storeGroupLists(newKeys);
    }

    private synchronized void retainKeys(Set<String> keys) {
        Map<String, Set<String>> newKeys = new HashMap<>(groupListsByUrl);
        // Drops every URL not in keys. Keys that are not in the map are ignored, and an empty set
        // clears the map.
        newKeys.keySet().retainAll(keys);
        storeGroupLists(newKeys);
    }

    public synchronized Map<String, Set<String>> getGroupLists() { return groupListsByUrl; }

    public GroupListSnapshot createSnapshot()
    {
        return new GroupListSnapshot(this);
    }

    /**
     * Walks the spec depth-first with a GroupListUrlCollector and returns the URLs it gathered. If
     * the spec's accept returns true, a ValidationException is thrown instead.
     */
    static Set<String> collectUrls(ExperimentSpec experimentSpec, TargetingSnapshot snapshot) {
        try {
            final GroupListUrlCollector collector = new GroupListUrlCollector(snapshot);
            if (experimentSpec.accept(new DepthFirstSearch(collector))) {
                throw new ValidationException(strings[1]);
            }
            return GroupListUrlCollector.getUrls(collector);
        } catch (final Throwable thrown) {
            // Any failure, checked or not, leaves through sneakyThrow unchanged, so callers see
            // the original exception although the method declares none.
            throw sneakyThrow(thrown);
        }
    }

    // Gives other classes of the package access to retainKeys
    static void applyRetainedKeys(GroupListStore store, Set<String> keys) {
        store.retainKeys(keys);
    }

    // Rethrows any throwable, checked or not, without wrapping it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(final Throwable thrown) throws T {
        throw (T) thrown;
    }

    DataSource dataSource;
    /**
     * Starts as the immutable empty map, so getGroupLists and checksum work before anything is
     * loaded.
     */
    Map<String, Set<String>> groupListsByUrl = Collections.emptyMap();
    private final AppContext context;

    static final String TAG = GroupListStore.class.getSimpleName();

    private static final String[] strings = {"", "", "", ""};
}
