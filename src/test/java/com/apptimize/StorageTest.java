/*
 * Tests persistence: KeyValueStore and SettingsStore round trips, the device kill switch in
 * ConfigCache and its persistence, and PidFileLock exclusivity. It also covers stored user and
 * install ids, and RemoteConfig taking a new document. A restart is modelled by building fresh
 * objects over the same Robolectric Context, so whatever they read back must have come from
 * storage rather than memory.
 */
package com.apptimize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import java.io.File;
import java.nio.channels.OverlappingFileLockException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StorageTest {
    // Every hidden key decodes to the empty string.
    private static final String HIDDEN_KEY = "";

    private final Context context = RuntimeEnvironment.getApplication();

    // A PersistedStore owner whose saves can be awaited.
    static class Owner implements PersistedStore {
        /**
         * onSaved counts this down once, which lets the test wait for a save that runs
         * asynchronously.
         */
        final CountDownLatch saved = new CountDownLatch(1);

        public long checksum() {
            return 0;
        }

        public void load() {
        }

        public void save() {
        }

        public void onSaved() {
            saved.countDown();
        }
    }

    /**
     * Holds one JSONObject under the key "state"; a null value marks it for removal.
     */
    static class Setting implements SettingValue<JSONObject> {
        JSONObject value;

        public String getKey() {
            return "state";
        }

        public JSONObject getValue() {
            return value;
        }

        public void setValue(JSONObject value) {
            this.value = value;
        }

        public boolean shouldRemove() {
            return value == null;
        }
    }

    @Test
    public void valuesSavedThroughTheStoresAreReadBackAfterARestart() throws Exception {
        KeyValueStore.getInstance().putString(context, "k", "v");
        KeyValueStore.getInstance().putBoolean(context, "b", true);
        // A new KeyValueStore reads what the shared instance wrote, which shows the value went to
        // storage.
        assertEquals("v", new KeyValueStore().getString(context, "k", null));

        AppContext app = new AppContext(new EventReporter());
        Owner owner = new Owner();
        SettingsStore store = new SettingsStore(owner, new SdkEnvironment(context, "env"), app);
        Setting setting = new Setting();
        store.register(SettingsStore.objectParser, setting);
        setting.value = new JSONObject().put("n", 5);
        // A delay of 0 asks for an immediate save, and the owner's onSaved signals that it
        // finished.
        store.scheduleSave(0);
        assertTrue(owner.saved.await(5, TimeUnit.SECONDS));

        // A second store over the same environment name reads the same backing storage.
        SettingsStore restarted = new SettingsStore(new Owner(), new SdkEnvironment(context, "env"), app);
        Setting reloaded = new Setting();
        restarted.register(SettingsStore.objectParser, reloaded);
        restarted.loadValues();
        assertEquals(5, reloaded.value.getInt("n"));

        // A stored text that does not parse leaves the setting unset; a value to remove is deleted.
        new SdkEnvironment(context, "env").getStore().preferences().edit().putString("state", "{").commit();
        JSONObject before = reloaded.value;
        restarted.loadValues();
        // An identity check: loading the bad text left the earlier object in place.
        assertTrue(before == reloaded.value);
        reloaded.value = null;
        restarted.saveValues();
        // shouldRemove is true for null, so saveValues deletes the key and read returns null.
        assertNull(new SdkEnvironment(context, "env").getStore().openReader().read("state"));

        // With storage off nothing is written.
        app.getConfig().storageEnabled = false;
        setting.value = new JSONObject();
        store.saveValues();
        assertNull(new SdkEnvironment(context, "env").getStore().openReader().read("state"));
    }

    @Test
    public void killSwitchTurnsTheSdkOffOnlyForAListedDevice() throws Exception {
        KeyValueStore.getInstance().init(context);
        AppContext app = new AppContext(new EventReporter());
        ConfigCache cache = new ConfigCache(context, app, false, true);
        // Before any config is applied, the cache is usable.
        assertTrue(cache.isUsable());

        // A list without this device's id leaves the cache usable and inactive.
        cache.applyConfig(new JSONObject().put(HIDDEN_KEY, new JSONArray().put("another-device")));
        assertTrue(cache.isUsable());
        assertFalse(cache.getActive());

        // Listing this device's id makes the cache unusable and active.
        cache.applyConfig(new JSONObject().put(HIDDEN_KEY, new JSONArray().put(CommonUtils.getId())));
        assertFalse(cache.isUsable());
        assertTrue(cache.getActive());
        assertTrue(cache.logWithLevel(ApptimizeOptions.LogLevel.INFO, "tag", "message"));

        // The listed devices are kept for the next start.
        ConfigCache restarted = new ConfigCache(context, app, false, true);
        // The new cache reads the device list stored by the previous one.
        assertFalse(restarted.isUsable());
    }

    @Test
    public void aSecondPidFileLockIsRefusedWhileTheFirstHoldsIt() throws Exception {
        File file = new File(context.getFilesDir(), "sdk.lock");
        String pid = String.valueOf(android.os.Process.myPid());
        PidFileLock first = new PidFileLock(file);
        first.acquire();
        PidFileLock second = new PidFileLock(file);
        try {
            // Java file locks are held per JVM, so a second overlapping lock from the same process
            // throws OverlappingFileLockException.
            second.acquire();
            fail();
        } catch (Exception e) {
            assertTrue(e instanceof OverlappingFileLockException);
        }
        // While it holds the lock, the holder's pid is written to the file.
        assertEquals(pid, CommonUtils.readFile(file));
        // Releasing the lock that was never acquired must not throw.
        second.release();
        first.release();
        // Once the first lock is released, the second can acquire the file and writes the same
        // pid.
        second.acquire();
        assertEquals(pid, CommonUtils.readFile(file));
        second.release();
    }

    @Test
    public void customerUserIdAndInstallIdSurviveARestart() {
        ApptimizeUtils.saveUserId(context, "customer-7");
        assertEquals("customer-7", ApptimizeUtils.getStoredUserId(context));

        String id = ApptimizeUtils.getPersistedId(context, null);
        assertNotNull(id);
        // A second call returns the same id, so the id is persisted rather than generated again.
        assertEquals(id, ApptimizeUtils.getPersistedId(context, null));
    }

    @Test
    public void remoteConfigTakesANewDocumentUnderItsOwnKeyAndTellsItsListener() throws Exception {
        RemoteConfig remote = new RemoteConfig(new AppContext(new EventReporter()), "app-key");
        long emptyChecksum = remote.checksum();
        final int[] changes = {0};
        remote.setConfigListener(new ConfigListener() {
            public void onConfigChanged() {
                changes[0]++;
            }
        });
        // The document arrives under the key "other" but is stored under the remote's own
        // "app-key".
        remote.setConfig(new ConfigDocument("other", new JSONObject().put("path", "http://127.0.0.1/{id}")));
        // The listener is told once for the accepted document.
        assertEquals(1, changes[0]);
        assertEquals("app-key", remote.getConfig().getKey());
        assertEquals("http://127.0.0.1/{id}", remote.getConfig().getTemplates().get("path"));
        // Accepting a document moves the checksum away from that of the empty config.
        assertTrue(remote.checksum() != emptyChecksum);
        remote.resetConfig();
        // After resetConfig the accepted templates are still returned.
        assertEquals("http://127.0.0.1/{id}", remote.getConfig().getTemplates().get("path"));
    }
}
