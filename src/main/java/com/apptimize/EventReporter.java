/*
 * Records diagnostic events keyed by Keys, keeping only the first event for each key, and forwards
 * them to a single Listener. Events recorded before a listener exists wait in pendingEvents and
 * are replayed when setListener is called. logEventDetails prints local warnings and records the
 * machine text with an encrypted context. The listener and the pending map are guarded by this
 * object's monitor, but listener calls run outside the lock.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class EventReporter {

    // ExperimentManager receives the recorded events
    interface Listener {
        void trackEventWithProperties(String name, Map<String, Object> properties);
    }

    private Listener listener;
    /**
     * Holds the first event for each key. Nothing removes entries, so each key is reported at most
     * once per reporter.
     */
    private Map<Keys, Map<String, Object>> pendingEvents = new HashMap<>();
    private static final String[] strings = {
            decode(""),
            decode(""),
    };

    // XOR-decodes an obfuscated string literal
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 23;
                    break;
                case 1:
                    key = 22;
                    break;
                case 2:
                    key = 44;
                    break;
                case 3:
                    key = 45;
                    break;
                default:
                    key = 117;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

    /**
     * Only the first listener is kept, and later calls return at once. Pending entries are copied
     * under the lock and delivered after it is released. When Logger.logCounter is nonzero,
     * nothing is replayed.
     */
    public void setListener(Listener listener) {
        boolean flag = Logger.logCounter != 0;
        List<Map.Entry<Keys, Map<String, Object>>> pending;
        synchronized (this) {
            if (this.listener != null)
                return;
            this.listener = listener;
            if (flag)
                return;
            pending = new ArrayList<>(pendingEvents.entrySet());
        }

        for (Map.Entry<Keys, Map<String, Object>> entry : pending) {
            listener.trackEventWithProperties(entry.getKey().getName(), entry.getValue());
            if (flag)
                break;
        }
    }

    public void recordKey(Keys key) {
        recordData(key, new HashMap());
    }

    public void recordException(Keys key, Exception e) {
        recordData(key, new ExceptionInfo(this, e));
    }

    /**
     * The map is copied first, so later changes by the caller do not reach the stored or forwarded
     * event. A repeated key returns early. With no listener yet, the event waits in pendingEvents
     * for setListener.
     */
    public void recordData(Keys key, Map<String, Object> map) {
        boolean flag = Logger.logCounter != 0;
        Map snapshot = new HashMap(map);
        Listener current;
        synchronized (this) {
            if (pendingEvents.containsKey(key)) {
                return;
            }
            pendingEvents.put(key, snapshot);
            if (flag) {
                return;
            }
            current = listener;
        }
        if (current != null) {
            current.trackEventWithProperties(key.getName(), snapshot);
        }
    }

    public void recordMessage(String message) {
        recordData(Keys.MESSAGE, new MessageInfo(this, message));
    }

    public void logEvent(String tag, String machine, String context) {
        logEventDetails(tag, true, machine, context);
    }

    public void logQuietEvent(String tag, String machine, String context) {
        logEventDetails(tag, false, machine, context);
    }

    /**
     * reportLocal controls the machine warning, and verbose logging controls the context warning.
     * Every call goes through recordData under LOGGED_EVENT, so only the first logged event
     * reaches the listener, although the warnings print on each call.
     */
    public void logEventDetails(String tag, boolean reportLocal, String machine, String context) {
        if (reportLocal) {
            Logger.warningTagged(tag, strings[1] + machine);
        }

        if (DebugSettings.verboseLogging) {
            Logger.warningTagged(tag, strings[0] + context);
        }

        // An empty context is kept empty rather than passed to encrypt.
        String encryption = "".equals(context) ? "" : CryptoUtils.encrypt(context);
        recordData(Keys.LOGGED_EVENT, new ErrorParamsMap(this, machine, encryption));
    }

    public String describe(AppContext hostContext) {
        Snapshot snap = new Snapshot(this, null);
        snap.prepare(null, "");
        return ReflectUtil.describe(hostContext, Snapshot.class);
    }

    public static String describeType() {
        return ReflectUtil.describeType(Snapshot.class);
    }

    public Object newSnapshot() {
        return new Snapshot(this, null);
    }
}
