package com.apptimize;

import java.lang.reflect.Method;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;

/**
 * Holds the variant names per key for the current user.
 */
public class GroupListStore implements Lifecycle2 {

    final GroupListCallbacks callbacks;
    final MainThread mainThread;
    final ExecutorService executor;


    public Loadable getStorage() {
        return storage;
    }

    public synchronized void setListener(DataSource listener) {
        this.listener = listener;
    }


    public GroupListStore(SdkEnvironment env, AppContext context, GroupListCallbacks callbacks, MainThread mainThread, ExecutorService executor) {
        this.eventBus = new SettingsStore(this, env, context);
        this.callbacks = callbacks;
        this.storage = new UrlFetcher(this);
        this.settings = context;
        this.executor = executor;
        this.mainThread = mainThread;
        this.eventBus.register(SettingsStore.objectStore, new GroupListSetting(this));

        try {
            final Method method = BridgeMethodHolder.findMethod(GroupListStore.class, "", Map.class);
            this.refresher = new BridgeMethodHolder(this).bind(strings[2], method).build(context.getWorker());
        } catch (final NoSuchMethodException ex) {
            Logger.errorTaggedThrowable(TAG, strings[3], ex);
        }

        load();
    }

    private final SettingsStore eventBus;
    private EventLogger refresher;
    private final UrlFetcher storage;

    @Override
    public synchronized long checksum() {
        return CryptoUtils.checksumMap(variantsByKey);
    }

    @Override
    public synchronized void load() {
        eventBus.loadValues();
    }

    @Override
    public void save() {
        eventBus.save();
    }

    @Override
    public void onSaved() {
        refresher.checkpoint(checksum());
    }

    private synchronized void storeVariants(Map<String, Set<String>> values)
    {
        variantsByKey = Collections.unmodifiableMap(new HashMap<>(values));
        refresher.record(strings[0], checksum(), variantsByKey);
    }

    public synchronized void putVariant(String key, Set<String> value)
    {
        Map<String, Set<String>> newKeys = new HashMap<>(variantsByKey);
        newKeys.put(key, value);
        storeVariants(newKeys);
    }

    private synchronized void retainKeys(Set<String> keys) {
        Map<String, Set<String>> newKeys = new HashMap<>(variantsByKey);
        newKeys.keySet().retainAll(keys);
        storeVariants(newKeys);
    }

    public synchronized Map<String, Set<String>> getVariants() { return variantsByKey; }

    public GroupListSnapshot createSnapshot()
    {
        return new GroupListSnapshot(this);
    }

    static Set<String> evaluate(ExperimentSpec experimentSpec, ComponentStore components) {
        try {
            final ComponentNameCollector collector = new ComponentNameCollector(components);
            if (experimentSpec.accept(new DepthFirstSearch(collector))) {
                throw new ValidationException(strings[1]);
            }
            return ComponentNameCollector.getNames(collector);
        } catch (final Throwable thrown) {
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

    DataSource listener;
    Map<String, Set<String>> variantsByKey = Collections.emptyMap();
    private final AppContext settings;

    static final String TAG = GroupListStore.class.getSimpleName();

    private static final String[] strings = {"", "", "", ""};
}
