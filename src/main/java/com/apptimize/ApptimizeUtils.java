/*
 * Static helpers for an Android SDK: they persist an install id, user id and version marker
 * through KeyValueStore, find the current Activity and process, decide whether the app counts as
 * debuggable, describe the device and its CPU ABI, read the clipboard, post work to the main
 * thread and tag network traffic. Several results are computed on first use and cached in static
 * fields: the version flags, the debuggable flag and the CPU ABI. The main-thread Handler is built
 * when the class loads. Preference keys, log messages and reflected member names all come from
 * stringTable by index. stringTable is declared before the other static initializers, so the block
 * that builds requiredSubjectParts sees it already decoded.
 */
package com.apptimize;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.pm.ServiceInfo;
import android.content.pm.Signature;
import android.net.TrafficStats;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.StrictMode;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONException;
import org.json.JSONObject;

public class ApptimizeUtils {

    /**
     * Decoded once during class initialization; every later lookup is by a fixed index into this
     * array, so reordering entries changes which key or message each call site uses.
     */
    private static final String[] stringTable = decodeStrings(new String[] {
            "", "", "", "", "", "",
            "", "", "", "", "", "",
            "", "", "", "", "", "",
            "", "", "", "", "", "",
            "", "", "", "", "", "",
            "", "", "", "", "", "",
            "", "", "", "", "", "",
            "", "", "", "", "", "",
            "", "", "", "", "", ""
    });

    // Each stored string is XOR-ed with a key that repeats every five characters.
    private static String[] decodeStrings(final String[] encoded) {
        // The output array matches the input length one to one, so index N in the decoded table
        // always corresponds to encoded entry N.
        final String[] decoded = new String[encoded.length];
        for (int i = 0; i < encoded.length; i++) {
            final char[] chars = encoded[i].toCharArray();
            for (int j = 0; j < chars.length; j++) {
                chars[j] = (char) (chars[j] ^ keyFor(j));
            }
            // Interning lets decoded keys share the same String instances as equal literals
            // elsewhere.
            decoded[i] = new String(chars).intern();
        }
        return decoded;
    }

    /**
     * Maps a character position to its key value by position modulo five, so positions 0, 5 and 10
     * all use the same key.
     */
    private static int keyFor(final int position) {
        switch (position % 5) {
            case 0:
                return 113;
            case 1:
                return 60;
            case 2:
                return 31;
            case 3:
                return 25;
            default:
                return 98;
        }
    }
    
    public static final String logTag = ApptimizeUtils.class.getSimpleName();
    
    /**
     * Returns the persisted id; if none is stored, the store is asked to supply one.
     * @param context Context
     * @param hostContext Context
     * @return the persisted id string
     */
    public static String getPersistedId(final Context context, final AppContext hostContext) {
        Context applicationContext = context.getApplicationContext();

        // The first read is a plain lookup with no edit; an AtomicReference is used so that
        // PersistedIdLoader can hand its result back to this frame.
        AtomicReference<String> id = new AtomicReference<>(KeyValueStore.getInstance().getString(applicationContext,  stringTable[0x1a],  null));
        if(id.get() == null) {
            // Only when no id is stored does the code start an update. The loader checks the
            // preferences it is handed again, so an id that appeared in between is reused rather
            // than overwritten.
            KeyValueStore.getInstance().update(applicationContext, new PersistedIdLoader(id));
        }
        // Returns whatever the loader placed in the reference; this relies on update having
        // invoked write before returning.
        return id.get();
    }

    // Reads the stored id inside the edit, storing a new one if there is none.
    static final class PersistedIdLoader implements PreferenceWriter {
        private final AtomicReference<String> id;

        PersistedIdLoader(AtomicReference<String> id) {
            this.id = id;
        }

        @Override
        public void write(SharedPreferences oldPreferences, SharedPreferences.Editor newPreferences) {
            // Reads the same key as getPersistedId, so an id produced here is found by the fast
            // path on later calls.
            String stored = oldPreferences.getString(stringTable[0x1a], null);
            if (stored == null) {
                // A random UUID string is generated only when the key is absent, and it is stored
                // and returned in the same step.
                stored = UUID.randomUUID().toString();
                newPreferences.putString(stringTable[0x1a], stored);
            }
            id.set(stored);
        }
    }
    
    /**
     * Both flags stay null until updateVersionState runs, which fills them together; null means
     * not yet computed.
     */
    private static Boolean isNewInstall = null;
    private static Boolean versionChanged = null;
    
    /**
     * Whether the latest version is a fresh install of the app.
     * @param context The ApplicationContext
     * @param hostContext Context
     */
    public static boolean isNewInstall(final Context context, final AppContext hostContext) {
        // Either accessor triggers the shared computation, so calling isVersionChanged first also
        // fills isNewInstall.
        if (isNewInstall == null) {
            updateVersionState(context, hostContext);
        }
        return isNewInstall.booleanValue();
    }
    
    /**
     * Whether the version has changed from when we last checked.
     * @param context The ApplicationContext
     * @param hostContext Context
     */
    public static boolean isVersionChanged(final Context context, final AppContext hostContext) {
        if (versionChanged == null) {
            updateVersionState(context, hostContext);
        }
        return versionChanged.booleanValue();
    }
    
    private static void updateVersionState(final Context context, final AppContext hostContext) {
        // Both flags are set to false before any lookup, so a failed package lookup leaves them
        // false rather than null and the unboxing in the accessors cannot fail.
        isNewInstall = false;
        versionChanged = false;
        
        PackageInfo packageInfo = null;
        try {
            packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        }
        catch (NameNotFoundException e) {
            Logger.errorThrowable(logTag,  stringTable[0x2b], e);
        }
        
        if (packageInfo == null) return;
        
        // Version name and code are joined with a space, for example name 2.1 and code 37 give
        // "2.1 37". Changing the code but not the name still counts as a change.
        final String versionCodeAndName = packageInfo.versionName + " " + packageInfo.versionCode;
        
        final String storedVersion = KeyValueStore.getInstance().getString(context,  stringTable[0x29],  null);
        
        // A new install is only the case where no version marker was ever stored; an upgrade has a
        // stored value and so reports false here.
        isNewInstall = storedVersion == null;
        if (storedVersion != null && versionCodeAndName.equals(storedVersion)) {
            return;
        }
        
        // Reached when nothing was stored or the stored value differs. The new combined string is
        // then written so a later process start compares against it.
        versionChanged = true;
        KeyValueStore.getInstance().putString(context, stringTable[0x2a], versionCodeAndName);
    }
    
    public static String getStoredUserId(Context context) {
        return KeyValueStore.getInstance().getString(context, stringTable[0x0], null);
    }

    public static void saveUserId(Context context, String userId) {
        KeyValueStore.getInstance().update(context, new UserIdPrefsWriter(userId));
    }

    public static boolean isMainThread() {
        // myLooper is null on a thread without a looper, so such threads report false.
        return (Looper.getMainLooper() == Looper.myLooper());
    }
    
    @SuppressWarnings("unused")
    public static boolean hasWindowFocus(final Context context) {
        // Focus is only checked when an Activity can be resolved; no resolvable Activity yields
        // false.
        final Activity activity = getCurrentActivity(context);
        
        return activity != null && activity.hasWindowFocus();
    }
    
    public static Activity getCurrentActivity(final Context context) {
        // Check if the context is an Activity
        if (context instanceof Activity) {
            return (Activity) context;
        }

        // If the context is a wrapped activity, finds the root
        if (context instanceof ContextWrapper) {
            // Unwraps only one level; a wrapper around another wrapper falls through to the
            // reflective lookup.
            Context baseContext = ((ContextWrapper) context).getBaseContext();
            if (baseContext instanceof Activity) {
                return (Activity) baseContext;
            }
        }
        
        RuntimeHookManager.isEngineReady();
        
        // Otherwise look the activity up by reflection
        try {
            // Loads a class by name, gets its singleton from a static no-argument method, then
            // reads a private map field from that instance.
            final Class<?> targetClass = Class.forName(stringTable[0xa]);
            final Method instanceMethod = targetClass.getMethod(stringTable[0x2]);
            final Object instance = instanceMethod.invoke(null);
            final Field recordsField = targetClass.getDeclaredField(stringTable[0x7]);
            recordsField.setAccessible(true);
            final Object records = recordsField.get(instance);
            if (records == null) {
                return null;
            }

            // Returns the activity of the first record whose flag field is false.
            for (final Object record : ((Map<?, ?>) records).values()) {

                final Class<?> recordClass = record.getClass();
                final Field flagField = recordClass.getDeclaredField(stringTable[0xe]);
                flagField.setAccessible(true);
                if (!flagField.getBoolean(record)) {
                    final Field activityField = recordClass.getDeclaredField(stringTable[0x9]);
                    activityField.setAccessible(true);

                    // The field value is cast to Activity; a value of another type ends in the
                    // ClassCastException handler and the method returns null.
                    return (Activity) activityField.get(record);
                }
            }
        }
        catch (ClassNotFoundException e) {
            Logger.errorSilentThrowable(logTag, stringTable[0x3], e);
        }
        catch (IllegalAccessException e) {
            Logger.errorSilentThrowable(logTag, stringTable[0xd], e);
        }
        catch (InvocationTargetException e) {
            Logger.errorSilentThrowable(logTag, stringTable[0xb], e);
        }
        catch (final NoSuchFieldException e) {
            Logger.errorSilentThrowable(logTag, stringTable[0x4], e);
        }
        catch (final NoSuchMethodException e) {
            Logger.errorSilentThrowable(logTag, stringTable[0x8], e);
        }
        catch (final ClassCastException e) {
            Logger.errorSilentThrowable(logTag, stringTable[0xc], e);
        }
        catch (final NullPointerException e) {
            Logger.errorSilentThrowable(logTag, stringTable[0x6], e);
        }
        catch (final Exception e) {
            Logger.errorSilentThrowable(logTag, stringTable[0x5], e);
        }
        finally {
            // Runs on every exit from the reflective block, including the early returns and every
            // caught exception.
            RuntimeHookManager.stopEngine();
        }

        // Reached when the map has no record with the flag false or when any reflective step
        // failed.
        return null;
    }

    private static Boolean debuggable = null;

    // Synchronized so that the signature check runs in only one thread at a time
    // and its result is computed once.
    public static synchronized boolean isDebuggable(final Context context, final AppContext hostContext) {
        // The first caller's context decides the cached answer for the life of the process; later
        // contexts are ignored.
        if (debuggable == null) {
            debuggable = Boolean.valueOf(hasTrustedSignature(context, hostContext));
        }
        return debuggable.booleanValue();

    }

    /**
     * Built from three table entries; a certificate matches only if its subject yields all three
     * as parts.
     */
    private static final Set<String> requiredSubjectParts;

    static {
        requiredSubjectParts = new HashSet<String>(Arrays.asList(stringTable[0x33], stringTable[0x34],
                        stringTable[0x35]));
    }

    private static boolean hasTrustedSignature(final Context context, final AppContext hostContext) {
        // Check if debuggable.
        final ApplicationInfo applicationInfo = context.getApplicationInfo();
        // A debuggable manifest flag short-circuits before any certificate is parsed.
        if ((applicationInfo.flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
            return true;
        }
        
        PackageInfo packageInfo;
        
        try {
            packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(),
                            PackageManager.GET_SIGNATURES);
        
        } catch (NameNotFoundException e) {
            Logger.warningTaggedThrowable(logTag, stringTable[0x30], e);
            return false;
        }
        
        CertificateFactory certFactory;
        
        try {
            // A missing certificate factory makes the whole check false rather than throwing.
            certFactory = CertificateFactory.getInstance(stringTable[0x31]);
        }
        catch (CertificateException e2) {
            Logger.warningTaggedThrowable(logTag, stringTable[0x32], e2);
            return false;
        }
        // Each signing certificate is tried in turn; one certificate that cannot be parsed is
        // logged and skipped instead of ending the loop.
        for (final Signature signature : packageInfo.signatures) {
            final InputStream certStream = new ByteArrayInputStream(signature.toByteArray());
            X509Certificate cert = null;
            try {
                cert = (X509Certificate) certFactory.generateCertificate(certStream);
            }
            catch (CertificateException e) {
                Logger.warningThrowable(logTag, stringTable[0x2f], e);
                continue;
            }
            final String subjectName = cert.getSubjectX500Principal().getName();
            // The X.500 subject name is split into a set of parts. Order and duplicates are
            // discarded, so only membership matters for the containsAll test.
            final Set<String> subjectParts = new HashSet<String>(
                            Arrays.asList(subjectName.split("")));
            if (subjectParts.containsAll(requiredSubjectParts)) {
                return true;
            }
            else if ((packageInfo.applicationInfo.flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
                // On a debuggable build with an AppContext, report the certificate.
                if (hostContext != null) {
                    // Data for each non-matching certificate is sent through the host context's
                    // event reporter before the next signature is tried.
                    hostContext.getEventReporter().recordData(Keys.CERTIFICATE, new CertificateInfo(cert));
                }
            }
        }
        return false;
    }

    public static String resolveDeviceName(final ApptimizeOptions options, final String key) {
        // An explicit device name in the options always wins over the generated one.
        if (options.getDeviceName() != null) {
            return options.getDeviceName();
        }

        // Otherwise use the device model and the first characters of the key.
        return Build.MODEL + " " + key.substring(0, 6);
    }

    public static JSONObject buildDeviceInfo(final Context context, final boolean isTV) throws JSONException {
        final JSONObject deviceInfo = new JSONObject();

        deviceInfo.put(stringTable[0x27], stringTable[0x24]);
        deviceInfo.put(stringTable[0x26], stringTable[0x28]);
        deviceInfo.put(stringTable[0x25], Build.VERSION.RELEASE);
        // Stored as a JSON boolean; the other values are strings, and the version name comes from
        // getVersionName with its fallback.
        deviceInfo.put(stringTable[0x22], isTV);
        deviceInfo.put(stringTable[0x23], getVersionName(context));

        return deviceInfo;
    }
    
    private static String cpuAbi = null;

    /**
     * Computed once and cached; the API-level branch chooses the single legacy field on older
     * releases and the first, most preferred entry of the supported list on newer ones.
     */
    public static String getCpuAbi() {
        if (cpuAbi != null) {
            return cpuAbi;
        }
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            cpuAbi = Build.CPU_ABI;
        } else {
            cpuAbi = Build.SUPPORTED_ABIS[0];
        }
        return cpuAbi;
    }

    public static boolean isMatchingAbi() {
        String cpuAbi = getCpuAbi();
        // Three conditions must all hold: the ABI starts with one table prefix, is not one
        // excluded exact value, and is not an alternate ABI.
        if (!cpuAbi.startsWith(stringTable[0x1d])) {
            return false;
        }
        if (cpuAbi.equals(stringTable[0x1c])) {
            return false;
        }
        if (isAlternateAbi()) {
            return false;
        }
        return true;
    }

    public static boolean isAlternateAbi() {
        final String cpuAbi = getCpuAbi();
        // Either an exact match or a prefix match counts as alternate.
        if (cpuAbi.equals(stringTable[0x1f]) || cpuAbi.startsWith(stringTable[0x1e])) {
            return true;
        }
        return false;
    }

    public static boolean hasAbiSuffix() {
        final String cpuAbi = getCpuAbi();
        return cpuAbi.endsWith(stringTable[0x1b]);
    }

    public static boolean isReferenceAbi() {
        final String cpuAbi = getCpuAbi();
        return cpuAbi.equals(stringTable[0x1]);
    }
    
    private static ClipData getClipboardData(final Context context) {
        if (isMainThread()) {
            try {
                // The clipboard service is looked up by a table name and cast; a null service is
                // logged and treated as no data.
                final ClipboardManager clipboard = (ClipboardManager) context.getSystemService(stringTable[0xf]);
                if (clipboard == null) {
                    Logger.warningTagged(logTag, stringTable[0x12]);
                    return null;
                }
                return clipboard.getPrimaryClip();
            } catch (SecurityException se) {
                Logger.warningTagged(logTag, stringTable[0x10]);
                return null;
            } catch (NullPointerException ne) {
                return null;
            }
        } else {
            final AtomicReference<ClipData> clipboardData = new AtomicReference<ClipData>(null);
            // Off the main thread the read is done on a new ClipboardReader thread, and this
            // thread blocks in join until it finishes.
            final Thread clipboardThread = new ClipboardReader(context, clipboardData);
            clipboardThread.start();
            try {
                clipboardThread.join();
            } catch (InterruptedException e) {
                Logger.infoTagged(logTag, stringTable[0x11]);
                // Interruption during the wait abandons the read and returns null; this call
                // clears the thread's interrupted status.
                Thread.interrupted();
                return null;
            }
            return clipboardData.get();
        }
    }
    
    public static String getClipboardText(Context context) {
        final ClipData clipboardData = getClipboardData(context);
        // A null clip and a clip with zero items are both logged and reported as null.
        if (clipboardData == null || clipboardData.getItemCount() == 0) {
            Logger.verboseTagged(logTag, stringTable[0x19]);
            return null;
        }
        // Only the first item's text is used; an item that carries no text gives null.
        final CharSequence clipboardTextSequence = clipboardData.getItemAt(0).getText();
        if (clipboardTextSequence == null) {
            return null;
        }
        return clipboardTextSequence.toString();
    }
    
    public static boolean isMainProcess(final Context context) {
        try {
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            // The manifest's application process name is compared with the name of the running
            // process. getCurrentProcessName returns an empty string when it fails, which never
            // equals a real process name, so failure reads as not main.
            return pInfo.applicationInfo.processName.equals(getCurrentProcessName(context));
        } catch (NameNotFoundException e) {
            Logger.errorTagged(logTag, 
                    stringTable[0x21]);
            return false;
        }

    }

    /**
     * Returns true if any activity in the manifest runs in a process other than the application's.
     * @param context Context
     * @return boolean indicating multi-process Activities
     */
    public static boolean hasMultiProcessActivities(final Context context) {
        try {
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(),
                            PackageManager.GET_ACTIVITIES);
            for (ActivityInfo info : pInfo.activities) {
                // The first activity whose process differs from the application's default process
                // is enough to answer true.
                if (!info.processName.equals(pInfo.applicationInfo.processName)) {
                    return true;
                }
            }
        } catch (NameNotFoundException e) {
            Logger.errorTagged(logTag, stringTable[0x13]);
            // default to true
            return true;
        } 
        return false;
    }
    
    public static String getCurrentProcessName(final Context context){
        ActivityManager activityManager = (ActivityManager) context.getSystemService(stringTable[0x2d]);
        // The running-process list can be null; that case, and a list with no entry for this pid,
        // both return an empty string after a warning.
        List<ActivityManager.RunningAppProcessInfo> processes = activityManager.getRunningAppProcesses();
        if (processes == null) {
            Logger.warningTagged(logTag, 
                    stringTable[0x2e]);
            return "";
        } else {
            for (ActivityManager.RunningAppProcessInfo info : processes) {
                // The current process is identified by pid, so the name is that of the process
                // making the call.
                if (info.pid == android.os.Process.myPid()) {
                    return info.processName;
                }
            }
        }
        Logger.warningTagged(logTag, 
                stringTable[0x2c]);    

        return "";
    }
    
    public static String getServiceProcessName(final Context context, String serviceName) {
        try {
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(),
                            PackageManager.GET_SERVICES);
            if (pInfo != null && pInfo.services != null) {
                for (ServiceInfo info : pInfo.services) {
                    // Matches on the service's fully qualified class name as declared in the
                    // manifest; entries with a null name are skipped.
                    if (info.name != null && info.name.equals(serviceName)) {
                        return info.processName;
                    }
                }
            }
            // Reached only when no declared service matched; the warning embeds the requested name
            // between two table strings.
            Logger.warningTagged(logTag, stringTable[0x16] + serviceName + stringTable[0x14]);
        } catch (NameNotFoundException e) {
            Logger.errorTagged(logTag, 
                stringTable[0x15]);
        }
        return "";
    }

    public static String getVersionName(final Context context) {
        String versionName;
        try {
            versionName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        }
        catch (final NameNotFoundException e) {
            Logger.errorThrowable(logTag, stringTable[0x18], e);
            // A missing package yields a fixed fallback string from the table instead of null.
            versionName = stringTable[0x17];
        }
        
        return versionName;
    }

    public static String getDeviceModelName() {
        String manufacturer = Build.MANUFACTURER;
        // charAt(0) needs a non-empty manufacturer. Only the first letter is raised, so acme with
        // model X1 gives "Acme X1".
        if (Character.isLowerCase(manufacturer.charAt(0))) {
            manufacturer = Character.toUpperCase(manufacturer.charAt(0)) + manufacturer.substring(1);
        }
        return manufacturer + " " + Build.MODEL;
    }
    
    public static String getSdkVersion() {
        return Integer.toString(Build.VERSION.SDK_INT);
    }
    
    public static boolean isExplicitlyEnabled(final Activity activity) {
        // Checks the runtime class, including a subclass's own class, for the marker annotation;
        // the annotation must be retained at runtime to be seen. A null activity yields false.
        return (activity != null && activity.getClass().isAnnotationPresent(ApptimizeExplicitlyEnabled.class));
    }
    
    private static final Handler mainHandler;
    
    static {
        // With no main looper the handler stays null, and post then falls back to the background
        // pool.
        if (Looper.getMainLooper() != null) {
            mainHandler = new Handler(Looper.getMainLooper());
        } else {
            mainHandler = null;
        }
    }

    public static void post(final SdkTask task) {
        if (mainHandler != null) {
            // With a main looper the task runs on the main thread; otherwise it runs on
            // ThreadPools.background, so callers cannot rely on a particular thread.
            mainHandler.post(task);
        } else {
            // Post to another thread
            ThreadPools.background.submit(task);
        }
    }
    
    public static File getCacheFile() {
        // Disk writes are allowed temporarily while the external storage path is resolved. The
        // previous policy is restored in finally even if resolution throws.
        StrictMode.ThreadPolicy policy = StrictMode.allowThreadDiskWrites();
        File file = null;
        try {
            file = new File(Environment.getExternalStorageDirectory(), stringTable[0x20]);
        }  finally {
           StrictMode.setThreadPolicy(policy);
        }
        return file;
    }
    
    public static void tagThreadForTraffic() {
        // The long thread id is cast to int, keeping its low 32 bits, so an id of 4294967295
        // becomes -1.
        int tag = (int)Thread.currentThread().getId();
        // keep the tag out of the range [-256, -1]
        while (tag >= -256 && tag <= -1) {
            // Steps of 100 move any value out of the range: -1 becomes 99, -200 becomes 0, and
            // -256 goes through -156 and -56 to 44.
            tag += 100;
        }
        TrafficStats.setThreadStatsTag(tag);
    }
}
