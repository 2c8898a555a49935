/*
 * Tracks enrollment times per experiment id and the time each test id was first recorded, keeping
 * both maps in a LongPairStore that a SettingsStore persists and reloads. The constructor wires
 * the settings store and its lifecycle listener, builds an event logger bound to two method
 * signatures, then loads saved values. Each change to the store, whether an enrollment update or a
 * newly recorded test, is sent to the event logger together with a fresh checksum of both maps.
 * After a save, onSaved checkpoints the same checksum. Methods that touch the store are
 * synchronized on the instance, and save and onSaved check that they run on the config's worker.
 */
package com.apptimize;

import java.util.Map;
import java.util.Set;
import java.util.zip.Adler32;

public class ExperimentTracker implements PersistedStore {
    static final String tag;
    private static final String[] strings;
    private SettingsStore _lifecycle;
    private AppContext _config;
    /**
     * Holds the enrollment map (getSnapshot) and the per-test recording map (getEntries); both
     * feed checksum().
     */
    LongPairStore _store = new LongPairStore();
    private EventLogger eventSublogger;

    public ExperimentTracker(SdkEnvironment environment, AppContext config) {
        this._config = config;
        this._lifecycle = new SettingsStore(this, environment, config);
        this._lifecycle.register(SettingsStore.objectParser, new LifecycleListener(this));
        try {
            // The bound signatures, (Set, long) and (long, long, long), match the argument lists
            // later passed to record for enrollment updates and for new test records.
            this.eventSublogger = new EventLoggerBuilder(this).bind(strings[1], EventLoggerBuilder.findMethod(ExperimentTracker.class, "", new Class[]{Set.class, Long.TYPE})).bind(strings[2], EventLoggerBuilder.findMethod(ExperimentTracker.class, "", new Class[]{Long.TYPE, Long.TYPE, Long.TYPE})).build(config.getWorker());
        } catch (NoSuchMethodException ex) {
            Logger.errorThrowable(tag, strings[0], ex);
        }
        // Runs after register, so the LifecycleListener is already in place when loadValues runs.
        load();
    }

    @Override
    public synchronized long checksum() {
        // The enrollment map is hashed before the entries map; Adler32 depends on byte order, so
        // swapping the two would change every checkpoint value.
        Adler32 checksum;
        checksum = new Adler32();
        CryptoUtils.updateChecksum(checksum, CryptoUtils.checksumMap(this._store.getSnapshot()));
        CryptoUtils.updateChecksum(checksum, CryptoUtils.checksumMap(this._store.getEntries()));
        return checksum.getValue();
    }

    @Override
    public void save() {
        // Requires the config's worker thread, the same worker the event logger was built on.
        this._config.getWorker().checkThread();
        this._lifecycle.save();
    }

    @Override
    public void onSaved() {
        this._config.getWorker().checkThread();
        this.eventSublogger.checkpoint(checksum());
    }

    @Override
    public synchronized void load() {
        this._lifecycle.loadValues();
    }

    protected synchronized void onEvent(EnrollmentSnapshot snapshot) {
        // A null snapshot passes null ids, which empties both maps in the store and records an
        // event if they held anything.
        recordEnrollmentTimes(snapshot == null ? null : snapshot.getEnrolledIds(), System.currentTimeMillis());
    }

    private synchronized void recordEnrollmentTimes(Set<Long> ids, long enrollmentTime) {
        // An event is recorded only when updateFrom reports a change, so repeated identical
        // snapshots log nothing.
        if (this._store.updateFrom(ids, enrollmentTime)) {
            this.eventSublogger.record(strings[3], checksum(), ids, Long.valueOf(enrollmentTime));
        }
    }

    protected synchronized boolean tryRecord(long testId, long phase) {
        // Uses the current wall-clock time. Returns true only for the first record of a testId;
        // later calls leave the stored time unchanged.
        return recordAt(testId, phase, System.currentTimeMillis());
    }

    private synchronized boolean recordAt(long testId, long phase, long participationTime) {
        boolean added;
        added = this._store.addIfAbsent(testId, phase, participationTime);
        if (added) {
            // The checksum sent with the event is taken after the add, so it already covers the
            // new entry.
            this.eventSublogger.record(strings[4], checksum(), Long.valueOf(testId), Long.valueOf(phase), Long.valueOf(participationTime));
        }
        return added;
    }

    protected synchronized boolean isRecorded(long testId) {
        // An enrollment update whose id set omits this test drops its record, so this can become
        // false again after being true.
        return this._store.hasKey(testId);
    }

    protected synchronized Map<Long, Long> getEnrollmentTimes() {
        // Returns the store's unmodifiable map itself, not a copy; updates replace that map
        // instead of changing it, so a caller's view stays fixed.
        return this._store.getSnapshot();
    }

    // Decodes the obfuscated string constants.
    static {
        // Each character is XORed with one of five keys chosen by its index modulo 5; tag is
        // assigned after the string table.
        String[] encoded = new String[]{"", "", "", "", ""};
        String[] decoded = new String[5];
        for (int n = 0; n < encoded.length; n++) {
            char[] chars = encoded[n].toCharArray();
            int i = 0;
            while (i < chars.length) {
                int key;
                switch (i % 5) {
                    case 0:
                        key = 96;
                        break;
                    case 1:
                        key = 13;
                        break;
                    case 2:
                        key = 56;
                        break;
                    case 3:
                        key = 57;
                        break;
                    default:
                        key = 78;
                        break;
                }
                chars[i] = (char) (chars[i] ^ key);
                i++;
            }
            decoded[n] = new String(chars).intern();
        }
        strings = decoded;
        tag = ExperimentTracker.class.getSimpleName();
    }
}
