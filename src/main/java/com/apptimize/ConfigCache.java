/*
 * Decides whether this cache is active, forced or blocked for the current process and id, and
 * keeps sets of ids in a key-value store. The constructor first reads persisted entries through
 * StorageUtils. It then reads and deletes any leftover per-process cache file, records sessions
 * through persistSession, and loads stored id sets to fix blocked and forced. Later, applyConfig
 * stores a set taken from a config object and may switch the instance active, calling
 * Apptimize.onActivated. logWithLevel only logs while active, and reportToAnalytics sends the
 * primary entry's content once along with the cache id state.
 */
package com.apptimize;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Build;
import android.os.StrictMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Scanner;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ConfigCache {
    private static final String logTag = ConfigCache.class.getSimpleName();
    private final Context appContext;
    private final boolean debug;
    private final File cacheFile;
    /**
     * Set once in the constructor from whether CommonUtils.getId() is in a stored set; the
     * early-return paths leave it false.
     */
    private final boolean blocked;
    /**
     * Non-null when a leftover cache file was read or one of the constructor's later conditions
     * matched; reportToAnalytics reports it when non-empty.
     */
    private String cacheId;
    /**
     * Read and written under the instance lock, through getActive and setActive or inside
     * applyConfig's synchronized block.
     */
    private boolean active;
    private boolean forced;

    /**
     * Stays empty unless the singleProcess lookup finds this pid; an empty name selects the
     * unsuffixed key and file-name variants.
     */
    private String processName = "";

    /**
     * Built once at class load by passing each literal through decode; the indexes below select
     * keys, charset names and log texts.
     */
    private static final String[] STRINGS = {
        decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""),
        decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""),
        decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""),
        decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""),
        decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode("")
    };

    // Strings are stored XOR-masked with a repeating five-value key
    private static String decode(String masked) {
        char[] chars = masked.toCharArray();
        for (int index = 0; index < chars.length; index++) {
            int mask;
            // The mask depends only on position modulo 5; for example, index 7 gives 7 % 5 = 2 and
            // mask 1. Applying the same masks twice restores the input because XOR is its own
            // inverse.
            switch (index % 5) {
                case 0:
                    mask = 72;
                    break;
                case 1:
                    mask = 89;
                    break;
                case 2:
                    mask = 1;
                    break;
                case 3:
                    mask = 2;
                    break;
                default:
                    mask = 124;
                    break;
            }
            chars[index] = (char) (chars[index] ^ mask);
        }
        // Interned, so equal results share one String instance.
        return new String(chars).intern();
    }

    /**
     * Returns null when the file is missing or reading fails; failures are logged, not thrown.
     * Otherwise it returns the first token split on the STRINGS[14] delimiter.
     */
    public String readCacheFile() {
        if (!cacheFile.exists()) return null;
        Scanner scanner = null;
        String ret = null;
        try {
            scanner = new Scanner(cacheFile, STRINGS[13]);
            // On an empty file next() throws NoSuchElementException, which the catch absorbs, so
            // the result stays null.
            ret = scanner.useDelimiter(STRINGS[14]).next();
        } catch (Exception ex) {
            Logger.debugSilent(logTag, STRINGS[12] + ex);
        } finally {
            if (scanner != null) {
                scanner.close();
            }
        }
        return ret;
    }

    public ConfigCache(Context context,
                AppContext hostContext,
                boolean singleProcess,
                boolean debug) {

        appContext = context.getApplicationContext();

        this.debug = debug;

        // With neither debug nor singleProcess, no files or persisted entries are used: the
        // instance starts active with no cache id and is never blocked.
        if (!debug && !singleProcess) {
            cacheFile = null;
            blocked = false;
            cacheId = null;
            forced = false;
            active = true;
            return;
        }
        // Below KitKat the same defaults apply, after a message is logged.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {

            Apptimize.logMessage(STRINGS[6]);

            cacheFile = null;
            blocked = false;
            cacheId = null;
            forced = false;
            active = true;
            return;
        }
        if (singleProcess) {
            try {
                // Matches this process's pid among the running processes. Any failure, such as a
                // null process list, is swallowed and leaves processName empty.
                int pid = android.os.Process.myPid();
                ActivityManager manager = (ActivityManager) context.getSystemService(STRINGS[10]);

                for (ActivityManager.RunningAppProcessInfo processInfo : manager.getRunningAppProcesses()) {
                    if (processInfo.pid == pid) {
                        processName = processInfo.processName;
                        break;
                    }
                }
            } catch (Exception ex) {
                // Nothing to do here
            }
        }

        // Load the stored cache entries
        primaryEntry =
            StorageUtils.getPersistentStore(context, hostContext, buildProcessKey());

        if (primaryEntry != null) {
            Logger.debugSilent(logTag, STRINGS[3] + primaryEntry.getTimestamp().getTime() +
                " " + primaryEntry.getTimestamp() + STRINGS[9] + primaryEntry.getContent());
        }

        // The secondary entry is opened with the write variant of the store call, under a separate
        // key.
        secondaryEntry =
            StorageUtils.getPersistentStoreForWrite(context, hostContext, buildSecondaryKey());

        if (secondaryEntry != null) {
            Logger.debugSilent(logTag, STRINGS[1] + secondaryEntry.getTimestamp().getTime() +
                " " + secondaryEntry.getTimestamp());
        }

        // Allow disk reads while reading the cache file
        StrictMode.ThreadPolicy oldPolicy = StrictMode.allowThreadDiskReads();
        // Disk reads are relaxed only around the file read; the finally restores the previous
        // policy even if the read throws.
        try {
            // Read the cache file ID, if present
            cacheFile = new File(context.getCacheDir(), buildCacheFileName());
            cacheId = readCacheFile();
        } finally {
            StrictMode.setThreadPolicy(oldPolicy);
        }

        // Record the session if a cache file was left behind
        if (cacheId != null) {
            persistSession();
            // The file is deleted after its session is recorded, so the next start does not record
            // the same leftover file again.
            cacheFile.delete();
        }
        if (primaryEntry != null && primaryEntry.getContent() != null &&
                primaryEntry.getContent().length() > 0) {
            String parts[] = primaryEntry.getContent().split("");

            // A match here replaces any id read from the file with STRINGS[7] and records the
            // session a second time.
            if (parts.length > 0 && parts[0].equals(STRINGS[8])) {
                cacheId = STRINGS[7];
                persistSession();
            }
        }

        // Example: a primary timestamp of 100000 ms and a secondary one of 50000 ms give 100000 <
        // 110000, so the condition matches. Any primary timestamp of 110000 ms or later does not.
        if (cacheId == null && primaryEntry != null && secondaryEntry != null && primaryEntry.getTimestamp().getTime() <
            secondaryEntry.getTimestamp().getTime() + 60000) {
            // No cache ID yet, and the primary entry is less than a minute newer than the secondary one
            cacheId = STRINGS[2];
            persistSession();
        }

        // A missing key yields an empty set, so blocked and forced both end up false.
        Set<String> blockedSet = loadStringSet(STRINGS[5]);
        blocked = blockedSet.contains(CommonUtils.getId());

        Logger.debugSilent(logTag, STRINGS[11] + blocked + STRINGS[0] + blockedSet);

        Set<String> forcedSet = loadStringSet(STRINGS[4]);

        forced = forcedSet.contains(CommonUtils.getId());
        // Active starts equal to forced, so an unforced instance starts inactive and isUsable
        // returns true unless it is blocked.
        active = forced;
    }

    /**
     * Loads the stored id set and adds the current id; a duplicate id leaves the set unchanged.
     * The result is saved as a JSON array string under STRINGS[19].
     */
    private void persistSession() {
        String session = CommonUtils.getId();

        Logger.warningTagged(logTag, STRINGS[18] + cacheId);

        Set<String> sessions = loadStringSet(STRINGS[20]);

        sessions.add(session);

        saveString(STRINGS[19], new JSONArray(sessions).toString());
    }

    /**
     * The membership check sits in the finally, so it runs even if saving the second set throws.
     * If the current id is in the first set, forced and active are set under the lock, and
     * onActivated is called outside it only when active was false before. For example, repeating
     * the same config call triggers no second onActivated.
     */
    public void applyConfig(JSONObject config) {
        Set<String> blockedSessions = parseStringSet(config, STRINGS[17]);
        try {
            Set<String> activeSessions = parseStringSet(config, STRINGS[16]);

            saveString(STRINGS[15], new JSONArray(activeSessions).toString());
        } finally {
            if (blockedSessions.contains(CommonUtils.getId())) {
                // Notify only when this call made the cache active
                boolean activeChanged = false;

                synchronized (this) {
                    if (!active) {
                        activeChanged = true;
                    }
                    setActive(forced = true);
                }
                if (activeChanged) {
                    Apptimize.onActivated();
                }
            }
        }
    }

    /**
     * Per-process names keep processes from sharing one file; for example, an empty processName
     * gives STRINGS[28] followed by the id.
     */
    private String buildCacheFileName() {
        if (processName.equals("")) {
            return STRINGS[28] + CommonUtils.getId();
        }
        return STRINGS[29] + processName + "" + CommonUtils.getId();
    }

    /**
     * Key for the primary entry: the plain STRINGS[38] without a process name, otherwise
     * STRINGS[39] followed by the name.
     */
    private String buildProcessKey() {
        if (processName.equals("")) {
            return STRINGS[38];
        } else {
            return STRINGS[39] + processName;
        }
    }

    private String getDefaultKey() {
        return STRINGS[23];
    }

    /**
     * Key for the secondary entry, built the same way from STRINGS[35] and STRINGS[36].
     */
    private String buildSecondaryKey() {
        if (processName.equals("")) {
            return STRINGS[35];
        } else {
            return STRINGS[36] + processName;
        }
    }

    public synchronized boolean getActive() {
        return active;
    }

    /**
     * Absolute path of the file behind the primary entry's key.
     */
    public String getPrimaryPath(Context context) {
        return StorageUtils.getFile(context, buildProcessKey()).getAbsolutePath();
    }

    public String getCachePath(Context context) {
        File file;
        // DebugSettings.useAlternateStorage picks the directory; the file name is the same default
        // key in both cases.
        if (DebugSettings.useAlternateStorage) {
            file = new File(ApptimizeUtils.getCacheFile(), getDefaultKey());
        } else {
            file = StorageUtils.getFile(context, getDefaultKey());
        }
        return file.getAbsolutePath();
    }

    public synchronized void setActive(boolean active) {
        this.active = active;
    }

    public boolean logWithLevel(ApptimizeOptions.LogLevel level, String tag, String message) {
        // Returns false without logging when inactive. Otherwise the prefix is chosen with forced
        // taking precedence over debug.
        if (!getActive()) return false;

        // Prefix the message according to how logging was enabled
        String prefix;
        if (forced) {
            prefix = STRINGS[33] + CommonUtils.getId() + STRINGS[31];
        } else if(debug) {
            prefix = STRINGS[34];
        } else {
            prefix = STRINGS[32];
        }

        message = prefix + message;

        switch (level) {
            case VERBOSE:
                Logger.verboseTaggedSilent(tag, message);
                break;
            case DEBUG:
                Logger.debugTaggedSilent(tag, message);
                break;
            case INFO:
                Logger.infoTaggedSilent(tag, message);
                break;
            case WARNING:
                Logger.warningTaggedSilent(tag, message);
                break;
            case ERROR:
                Logger.errorTaggedSilent(tag, message);
                break;
        }
        return true;
    }

    /**
     * Returns true only if encoding, writing, flushing and closing all succeed. An unknown charset
     * name raises UnsupportedEncodingException, an IOException, so it also yields false, as does a
     * failed close after a good write.
     */
    public synchronized boolean writeCacheFile(String data) {
        StrictMode.ThreadPolicy oldPolicy = StrictMode.allowThreadDiskWrites();
        try {
            FileOutputStream stream = null;

            try {
                stream = new FileOutputStream(cacheFile);

                byte []bytes = data.getBytes(STRINGS[37]);
                stream.write(bytes, 0, bytes.length);
                stream.flush();
            } catch (IOException e) {
                return false;
            } finally {
                if (stream != null) {
                    try {
                        stream.close();
                    } catch (IOException ex) {
                        return false;
                    }
                }
            }

            return true;
        } finally {
            // Disk writes are relaxed for the whole method and restored here on every return path.
            StrictMode.setThreadPolicy(oldPolicy);
        }
    }

    public synchronized void deleteCacheFile() {
        StrictMode.ThreadPolicy oldPolicy = StrictMode.allowThreadDiskWrites();
        try {
            // Runs under the same lock as writeCacheFile, so a delete cannot interleave with a
            // write on this instance.
            cacheFile.delete();
        } finally {
            StrictMode.setThreadPolicy(oldPolicy);
        }
    }

    public synchronized boolean isUsable() {
        // For example, a forced instance is active, so this returns false.
        return !blocked && !active;
    }

    private synchronized Set<String> loadStringSet(String key) {
        Set<String> output = new HashSet<String>();

        // A missing key gives null and therefore an empty set.
        String encoded = KeyValueStore.getInstance().getString(appContext, key, null);

        if (null != encoded) {
            try {
                JSONArray values = new JSONArray(encoded);
                for (int i = 0; i < values.length(); ++i) {
                    output.add(values.getString(i));
                }
            } catch (JSONException ex) {
                Logger.errorThrowable(logTag, STRINGS[30], ex);
            }
        }
        return output;
    }

    private synchronized void saveString(String key, String value) {
        KeyValueStore.getInstance().putString(appContext, key, value);
    }

    private static Set<String> parseStringSet(JSONObject config, String key) {
        Set<String> output = new HashSet<String>();
        // A missing key or non-array value gives an empty set; each unreadable element is logged
        // and skipped without stopping the loop.
        JSONArray list = config.optJSONArray(key);

        if (null != list) {
            for (int i = 0; i < list.length(); ++i) {
                try {
                    output.add(list.getString(i));
                } catch (JSONException ex) {
                    Logger.errorThrowable(logTag, STRINGS[24], ex);
                }
            }
        }
        return output;
    }


    /**
     * Cleared after the first report, so its content is sent at most once per instance.
     */
    CacheEntry primaryEntry = null;
    CacheEntry secondaryEntry = null;

    public void reportToAnalytics(AppContext context) {
        if (primaryEntry != null) {
            Map<String, Object> map = new HashMap<String, Object>();
            if (primaryEntry.getContent() != null && primaryEntry.getContent().length() > 0) {
                map.put(STRINGS[22], primaryEntry.getContent());
            }
            context.getEventReporter().recordData(Keys.PRIMARY_ENTRY, map);
            primaryEntry = null;
        }

        // A non-empty cache id is sent with its value; otherwise only a blocked instance records
        // the bare key.
        if (cacheId != null && cacheId.length() != 0) {
            Map<String, Object> map = new HashMap<String, Object>();
            map.put(STRINGS[21], cacheId);
            context.getEventReporter().recordData(Keys.CACHE_STATE, map);
        } else if (blocked) {
            context.getEventReporter().recordKey(Keys.CACHE_STATE);
        }
    }

    /**
     * Scans the strict files directory and opens a persistent store for each file whose name
     * starts with one of three prefixes.
     */
    public static void cleanStaleFiles(Context context, AppContext hostContext) {
        File[] list = StorageUtils.getFilesDirStrict(context).listFiles();
        if (list != null && list.length > 0) {
            for (File file : list) {
                if (file.getName().startsWith(STRINGS[27]) ||
                    file.getName().startsWith(STRINGS[25]) ||
                    file.getName().startsWith(STRINGS[26])) {
                    StorageUtils.getPersistentStore(context, hostContext, file.getName());
                }
            }
        }
    }
}
