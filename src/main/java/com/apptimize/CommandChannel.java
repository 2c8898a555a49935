/*
 * Connects a realtime transport to an experiment store. Incoming commands go through
 * handleCommand, which picks a branch by command name and hands the work to the store, the config
 * handler or the delegate. Outgoing messages either go out at once through send, which wraps them
 * in an envelope, or go through enqueue, which holds them in a ring buffer until an uploading
 * command turns uploading on and flushes the buffer. The transport starts only when the channel is
 * not stopped, disabled or suspended. suspended starts true, so setSuspended(false) must come
 * before start does anything, and nothing in this class clears stopped once stop has set it.
 */
package com.apptimize;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CommandChannel
{
    /**
     * When set, the constructor bumps Counters.instanceCount. Branches that test this flag carry
     * on past their usual return, and loops that test it stop after their first element.
     */
    public static boolean debug;

    private static final String TAG = CommandChannel.class.getSimpleName();

    /**
     * Decoded text table read by fixed index for command names, JSON keys and log messages, so
     * moving an entry changes the meaning of every lookup that follows it.
     */
    private static final String[] STRINGS;

    static {
        String[] encoded = new String[] {
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", ""
        };
        STRINGS = new String[encoded.length];
        // Decodes entry by entry into the same index, so STRINGS[i] always comes from encoded[i].
        for (int index = 0; index < encoded.length; index++) {
            STRINGS[index] = decode(encoded[index]);
        }
    }

    /** Reverses the XOR encoding of the string table, using a key that repeats every five chars. */
    private static String decode(String value) {
        char[] chars = value.toCharArray();
        for (int index = 0; index < chars.length; index++) {
            int mask;
            // The mask is chosen by position modulo 5 and repeats every five characters; for
            // example, index 7 gives 7 % 5 = 2, which selects mask 89.
            switch (index % 5) {
                case 0:
                    mask = 118;
                    break;
                case 1:
                    mask = 121;
                    break;
                case 2:
                    mask = 89;
                    break;
                case 3:
                    mask = 77;
                    break;
                default:
                    mask = 78;
                    break;
            }
            // XOR undoes itself, so applying the same mask again gives back the stored character.
            chars[index] = (char) (chars[index] ^ mask);
        }
        // intern returns the canonical pooled instance of the decoded text.
        return new String(chars).intern();
    }

    AppContext context;
    private final ExperimentManager store;
    private final ConfigListener handler;
    /**
     * Holds messages passed to enqueue while uploading is off; flushPending drains it when the
     * uploading command arrives.
     */
    private final RingBuffer<JSONObject> pending = new RingBuffer<JSONObject>(10);
    /**
     * Read and written only through the synchronized accessors below, so enqueue and handleCommand
     * see a consistent value.
     */
    private boolean uploading = false;

    /**
     * Starts true, so start and tryStart return early until setSuspended(false) is called.
     */
    private boolean suspended = true;
    private boolean disabled;
    /**
     * Set by stop; no method here resets it, so a stopped channel cannot restart.
     */
    private boolean stopped = false;

    final String appKey;
    final String userId;
    final String deviceId;

    final RealtimeClient transport;

    CommandDelegate delegate;

    public CommandChannel(String appKey,
                          String userId,
                          String deviceId,
                          String address,
                          ConnectionFactory connectionFactory,
                          ExperimentManager store,
                          ConfigListener handler,
                          AppContext context,
                          boolean disabled) {
        this.appKey = appKey;
        this.userId = userId;
        this.deviceId = deviceId;
        // The listener is bound to this channel, so transport events come back to this object.
        this.transport = new RealtimeClient(address, connectionFactory, new TransportListener(this, null), context);
        this.store = store;
        this.handler = handler;
        this.context = context;

        this.disabled = disabled;

        // Tracking events raised by the store are forwarded to this channel.
        store.addTrackingListener(new ForwardingListener(this, null));
        // A static reference to the most recently built channel; stop sets it back to null.
        RemoteLogger.channel = this;

        if (debug) {
            ++Counters.instanceCount;
        }
    }

    /**
     * Applies the same three-flag guard as tryStart before starting the transport.
     */
    public synchronized void start() {
        if (stopped || disabled || suspended) {
            return;
        }
        transport.start();
    }

    synchronized void setUploading(boolean uploading) {
        this.uploading = uploading;
    }

    private synchronized boolean isUploading() {
        return uploading;
    }

    public void register(Dispatchable dispatchable) {
        // Each registered dispatchable gets its own forwarder bound to this channel.
        dispatchable.addListener(new LifecycleForwarder(this));
    }

    public void setDelegate(CommandDelegate delegate) {
        this.delegate = delegate;
    }

    /**
     * Suspending resets the transport and returns. Resuming calls tryStart, which still refuses to
     * start while the channel is stopped or disabled. With debug set, suspending also reaches
     * tryStart, but tryStart returns at once because suspended is now true.
     */
    synchronized void setSuspended(boolean isSuspended) {
        this.suspended = isSuspended;
        if (isSuspended) {
            stopTransport();
            if (!debug) {
                return;
            }
        }
        tryStart();
    }

    public synchronized void setDisabled(boolean disabled) {
        // Setting the current value again is a no-op, so the transport is not reset or restarted
        // for nothing.
        if (this.disabled == disabled) {
            return;
        }

        this.disabled = disabled;
        if (disabled) {
            stopTransport();
            if (!debug) {
                return;
            }
        }
        tryStart();
    }

    /**
     * Marks the channel stopped before resetting the transport, so a later start or tryStart
     * returns early.
     */
    public synchronized void stop() {
        stopped = true;
        RemoteLogger.channel = null;
        stopTransport();
    }

    private void stopTransport() {
        transport.reset();
    }

    private synchronized void tryStart() {
        if (stopped || disabled || suspended) {
            return;
        }
        transport.start();
    }

    /**
     * Dispatches a received command.
     */
    public void handleCommand(JSONObject cmd, AppContext context) {
        // The command name is read from the message and compared against table entries in the
        // order below; the first match does its work and returns, unless debug is set.
        final String command = cmd.optString(STRINGS[17]);
        if (command == null) {
            Logger.error(TAG, STRINGS[6]);
            transport.stop();
            if (!debug) return;
        }

        // Fetches experiments, then asks the delegate to refresh if there is one.
        if (command.equals(STRINGS[20])) {
            store.fetchExperiments();
            if (delegate == null) return;
            delegate.refresh();
            if (!debug) return;
        }
        if (command.equals(STRINGS[27])) {
            logMessage(cmd);
            if (!debug) return;
        }
        if (command.equals(STRINGS[34])) {
            // rejectCommand always throws, so this exception propagates out of handleCommand to
            // the caller.
            rejectCommand(cmd);
            if (!debug) return;
        }
        if (command.equals(STRINGS[29])) {
            reload();
            if (!debug) return;
        }
        // This command is accepted and ignored; it returns even when debug is set.
        if (command.equals(STRINGS[23])) {
            return;
        }
        if (command.equals(STRINGS[24])) {
            handler.onConfigChanged();
            if (!debug) return;
        }
        if (command.equals(STRINGS[13])) {
            // Commands that need the delegate log a silent warning and return when none has been
            // set.
            if (delegate == null) {
                Logger.warningSilent(TAG, STRINGS[22]);
                if (!debug) return;
            }
            delegate.update(cmd);
            if (!debug) return;
        }
        if (command.equals(STRINGS[12])) {
            if (delegate == null) {
                Logger.warningSilent(TAG, STRINGS[21]);
                if (!debug) return;
            }
            delegate.process(cmd);
            if (!debug) return;
        }
        if (command.equals(STRINGS[18])) {
            if (delegate == null) {
                Logger.warningSilent(TAG, STRINGS[10]);
                if (!debug) return;
            }
            delegate.report(cmd);
            if (!debug) return;
        }
        if (command.equals(STRINGS[28])) {
            if (delegate == null) {
                Logger.warningSilent(TAG, STRINGS[11]);
                if (!debug) return;
            }
            delegate.respond(cmd);
            if (!debug) return;
        }
        if (command.equals(STRINGS[7])) {
            if (delegate == null) {
                Logger.warningSilent(TAG, STRINGS[15]);
                if (!debug) return;
            }
            delegate.apply(cmd);
            // After applying the command, the delegate refreshes so that the change shows.
            delegate.refresh();
            if (!debug) return;
        }
        if (command.equals(STRINGS[14])) {
            // Uploading is switched on before the flush, so any message enqueued from here on goes
            // straight to send rather than into the buffer.
            setUploading(true);
            RemoteLogger.start();
            flushPending();
            if (!debug) return;
        }
        if (command.equals(STRINGS[16])) {
            if (delegate == null) {
                Logger.warningSilent(TAG, STRINGS[30]);
                if (!debug) return;
            }
            delegate.execute(cmd);
            if (!debug) return;
        }
        if (command.equals(STRINGS[33])) {
            try {
                // Parses the nested experiment, activates it in the store and reports its test
                // definitions together with a snapshot of the store's current attributes and -1. A
                // ValidationException logs and returns; a JSONException logs and then, unless
                // debug is set, returns.
                ExperimentSpec experiment = ExperimentSpec.fromJson(cmd.getJSONObject(STRINGS[25]), context);
                store.activateExperiment(experiment);
                sendTests(experiment.collectTestDefinitions(), new TargetingSnapshot(store.getCustomAttributes(), store.getUserAttributes(), store.getUserProperties(), store.getFeatureFlags(), store.getVariantList(), store.getGroups(), ConfigDocument.DEFAULTS, -1));
                return;
            } catch (ValidationException e) {
                Logger.warningSilentThrowable(TAG, STRINGS[5], e);
                return;
            } catch (JSONException e) {
                Logger.warningSilentThrowable(TAG, STRINGS[37], e);
                if (!debug) return;
            }
        }
        if (command.equals(STRINGS[9])) {
            sendKeys();
            if (!debug) return;
        }
        if (command.equals(STRINGS[19])) {
            // A code of 8 stops the whole channel for good and logs an error that includes the
            // transport URL when it differs from STRINGS[31]. Any other code only logs a warning
            // and stops the transport.
            if (cmd.optInt(STRINGS[35]) == 8) {
                this.stop();
                String addressString = "";
                if (!STRINGS[31].equals(this.transport.getUrl())) {
                    addressString = STRINGS[4] + this.transport.getUrl();
                }
                final String message = STRINGS[32] + addressString + STRINGS[8];
                Logger.errorTaggedSilent(TAG, message);
                if (!debug) return;
            }
            Logger.warningTaggedSilent(TAG, STRINGS[36] + cmd);
            this.transport.stop();
            if (!debug) return;
        }
        // Any unrecognised command is logged together with its full content, and the transport is
        // stopped.
        Logger.warningTaggedSilent(TAG, STRINGS[26] + cmd);
        this.transport.stop();
    }

    public boolean isConnected() {
        return transport.isConnected();
    }

    public void send(JSONObject cmd) {
        // Wraps cmd in an envelope that holds a fixed type entry and the payload; if building it
        // throws JSONException, the message is logged and dropped.
        JSONObject json = new JSONObject();
        try {
            json.put(STRINGS[49], STRINGS[48]);
            json.put(STRINGS[50], cmd);
            transport.send(json);
        } catch (JSONException e) {
            Logger.errorThrowable(TAG, STRINGS[47], e);
        }
    }

    public void enqueue(JSONObject cmd) {
        // Held back until uploading has been switched on
        if (isUploading()) {
            send(cmd);
            if (!debug) {
                return;
            }
        }
        // Reached while uploading is off, so the message waits in the ring buffer until
        // flushPending runs.
        pending.add(cmd);
    }

    private void flushPending() {
        // drain hands back the queued messages, and each one goes through send with the usual
        // envelope.
        for (JSONObject curr : pending.drain()) {
            send(curr);
            if (debug) break;
        }
    }

    public void logMessage(JSONObject msg) {
        try {
            // A missing event key throws JSONException, which is logged, and nothing else happens.
            String event = msg.getString(STRINGS[53]);
            Logger.infoTaggedSilent(TAG, STRINGS[51] + event);
        } catch (JSONException e) {
            Logger.errorThrowable(TAG, STRINGS[52], e);
        }
    }

    private void rejectCommand(JSONObject cmd) {
        throw new UnsupportedOperationException(STRINGS[38]);
    }

    private void reload() {
        store.fetchExperiments();
    }

    /**
     * Sent at once through send rather than queued, so events go out even before uploading starts;
     * data is turned into a JSONObject.
     */
    public void sendEvent(String title, EventType type, Map<String, Object> data) {
        try {
            JSONObject value = new JSONObject();
            value.put(STRINGS[63], STRINGS[66]);
            value.put(STRINGS[68], title);
            value.put(STRINGS[64], type.getKey());
            value.put(STRINGS[67], new JSONObject(data));
            send(value);
        } catch (JSONException e) {
            Logger.error(TAG, STRINGS[65]);
        }
    }

    /**
     * Goes through enqueue, so it is held until uploading is on.
     */
    public void sendUserAttribute(String sdkKey) {
        try {
            JSONObject value = new JSONObject();
            value.put(STRINGS[60], STRINGS[61]);
            value.put(STRINGS[59], sdkKey);
            enqueue(value);
        } catch (JSONException e) {
            Logger.error(TAG, STRINGS[62]);
        }
    }

    /**
     * Goes through enqueue like sendUserAttribute, and also writes a line through FileLogger.
     */
    public void sendTimestamp(long testId) {
        try {
            JSONObject message = new JSONObject();
            message.put(STRINGS[58], STRINGS[54]);
            message.put(STRINGS[55], testId);
            enqueue(message);
            FileLogger.logMessage(STRINGS[57]);
        } catch (JSONException e) {
            Logger.error(TAG, STRINGS[56]);
        }
    }

    public void sendTests(List<? extends TargetedItem> tests, TargetingSnapshot snapshot) {
        try {
            JSONObject message = new JSONObject();
            message.put(STRINGS[44], STRINGS[43]);

            JSONArray array = new JSONArray();
            for (TargetedItem test : tests) {
                Long id = test.getId();
                // Items with a null id are skipped unless debug is set, so only identified tests
                // are reported.
                if (id != null || debug) {
                    // Every entry is built with the same snapshot, so all tests in one message are
                    // judged against the same attribute state.
                    array.put(new TestEntry(this, id, test, snapshot));
                }
                if (debug) break;
            }
            message.put(STRINGS[46], array);
            send(message);
        } catch (JSONException e) {
            Logger.error(TAG, STRINGS[45]);
        }
    }

    /** Sends the keys of the stored attributes over the transport. */
    public void sendKeys() {
        try {
            JSONObject message = new JSONObject();
            message.put(STRINGS[1], STRINGS[0]);

            JSONArray array = new JSONArray();
            // Only the keys of attributes that match the PrefixedValueStore filter are sent; their
            // values are not.
            for (String key : store.getAttributesByType(PrefixedValueStore.createFilter()).keySet()) {
                array.put(key);
                if (debug) break;
            }
            message.put(STRINGS[3], array);
            // Passed to transport.send directly, without the envelope that send adds.
            transport.send(message);
        } catch (JSONException e) {
            Logger.error(TAG, STRINGS[2]);
        }
    }

    /** Sends every registered variable with its current value over the transport. */
    public void sendVariables() {
        try {
            JSONObject message = new JSONObject();
            message.put(STRINGS[42], STRINGS[39]);

            JSONArray array = new JSONArray();
            // Each registry value is a list of variables, so the inner loop goes through every
            // variable in every list.
            Iterator iterator = ApptimizeVarRegistry.getRegistry().values().iterator();
            while (iterator.hasNext()) {
                for (ApptimizeVar<?> variable : (List<ApptimizeVar<?>>) iterator.next()) {
                    String key = VariableAccess.getKey(variable);
                    // The value sent is the one VariableAccess.getDefaultValue returns for the
                    // variable.
                    Object value = VariableAccess.getDefaultValue(variable);
                    array.put(new VariableEntry(this, variable, key, value));
                    if (debug) break;
                }
                if (debug) break;
            }

            message.put(STRINGS[40], array);
            // Like sendKeys, this skips the envelope and writes to the transport directly.
            transport.send(message);
        } catch (JSONException e) {
            Logger.error(TAG, STRINGS[41]);
        }
    }
}
