/*
 * Keeps one realtime socket connection open, exchanging gzip-compressed JSON over it and reopening
 * it after closes. Transitions go through the state field under this object's monitor, and socket
 * events arrive through SocketCallbacks. start() begins the worker's monitoring; connect(), the
 * task behind connectScheduler, sets RECONNECT_PENDING and opens the socket, and onConnected()
 * makes it CONNECTED. A close runs scheduleReconnect(), which arms a 3000 ms ReconnectTask and
 * notifies the handler. Messages pass in either direction only while CONNECTED.
 */
package com.apptimize;

import java.io.IOException;
import java.net.URI;
import java.util.Collections;
import java.util.Timer;

import org.json.JSONException;
import org.json.JSONObject;

public class RealtimeClient
{
    static final String TAG = RealtimeClient.class.getSimpleName();
    private final ConnectionHandler listener;
    private final AppContext context;

    private final Connection connection;
    private final TaskFactory timerFactory;
    /**
     * Timer of the most recent scheduleReconnect(); each new schedule cancels the old one before
     * replacing it.
     */
    Timer reconnectTimer;
    private final String url;

    final DelayedScheduler connectScheduler;
    ConnectionState state;
    /**
     * Set by the first close or error logged while reconnecting, and cleared only in
     * onConnected(). While it is set, further failures in RECONNECT_PENDING log nothing, so a run
     * of failed attempts yields one warning.
     */
    private boolean reconnectPending;

    private final ConnectionListener lifecycleCallback;

    public RealtimeClient(String url, ConnectionFactory factory, ConnectionHandler handler, AppContext context)
    {
        boolean flag = FlowControl.flag;
        this.reconnectTimer = null;
        this.state = ConnectionState.DISCONNECTED;
        this.reconnectPending = false;
        this.lifecycleCallback = new ConnectionLifecycle(this);

        this.url = url;
        this.listener = handler;
        this.context = context;
        this.timerFactory = context.getTaskFactory();

        this.connection = factory.create(URI.create(url), new SocketCallbacks(this), Collections.emptyList());

        this.connectScheduler = this.context.getTaskFactory().create(new Task()
        {
            @Override
            public void execute()
            {
                connect();
            }
        });

        // shared control-flow flag, toggled when the counter is set
        if (SdkTask.flowCount != 0)
        {
            FlowControl.flag = !flag;
        }
    }

    public synchronized boolean isConnected()
    {
        return state == ConnectionState.CONNECTED;
    }

    public String getUrl()
    {
        return this.url;
    }

    /**
     * Valid only from DISCONNECTED; a second call logs a warning and changes nothing. The socket
     * itself is opened later by connect().
     */
    public synchronized void start()
    {
        if (this.state != ConnectionState.DISCONNECTED)
        {
            Logger.warningSilent(TAG, strings[10]);
            return;
        }

        this.state = ConnectionState.CONNECTING;

        register();
    }

    /**
     * With FlowControl.flag false, each branch returns after handling its state; with it true,
     * control falls through to the later checks and the debug log. From RECONNECT_PENDING,
     * scheduleReconnect() ends with RECONNECT_SCHEDULED and a new 3000 ms timer.
     */
    public synchronized void stop()
    {
        boolean flag = FlowControl.flag;
        if (this.state == ConnectionState.DISCONNECTED)
        {
            return; // not started
        }

        if (this.state == ConnectionState.RECONNECT_PENDING)
        {
            FileLogger.disable();
            this.state = ConnectionState.STOPPING;
            scheduleReconnect(strings[13]);
            if (!flag)
            {
                return;
            }
        }

        if (this.state == ConnectionState.CONNECTED)
        {
            FileLogger.disable();
            this.state = ConnectionState.STOPPING;
            this.connection.disconnect();
            if (!flag)
            {
                return;
            }
        }

        Logger.debugSilent(TAG, strings[14]);
    }

    /**
     * Forces DISCONNECTED from any state without stop()'s checks; afterwards connect() returns
     * early and a late onConnected() closes the socket again.
     */
    public synchronized void reset()
    {
        FileLogger.disable();
        this.connection.disconnect();
        this.state = ConnectionState.DISCONNECTED;
    }

    /**
     * Only the state check holds the monitor; file logging, compression and the write run after it
     * is released, so the state can change before sending.
     */
    public void send(JSONObject message)
    {
        synchronized (this)
        {
            if (this.state != ConnectionState.CONNECTED)
            {
                // messages are dropped while not connected
                Logger.warningSilent(TAG, strings[16] + message.toString());
                return;
            }

        }

        FileLogger.writeEntry("", message);

        try
        {
            // Outbound text is gzip-compressed and sent as bytes, the encoding onMessage(byte[])
            // reverses for inbound frames; an IOException here is logged and the message dropped.
            byte[] encoded = CryptoUtils.gzip(message.toString());
            connection.send(encoded);
        }
        catch (IOException error)
        {
            Logger.errorSilentThrowable(TAG, strings[15], error);
        }
    }

    /**
     * Called from start() to hook lifecycleCallback into the worker; unregister() is reached only
     * from scheduleReconnect() when the state is DISCONNECTED.
     */
    final void register()
    {
        this.context.getWorker().addConnectionListener(this.lifecycleCallback);
        this.context.getWorker().startMonitoring();
    }

    final void unregister()
    {
        this.context.getWorker().stopMonitoring();
    }

    /**
     * Expected in RECONNECT_SCHEDULED; other states are logged, and all but DISCONNECTED proceed.
     * Right after start(), for example, CONNECTING draws a warning, then becomes RECONNECT_PENDING
     * as the socket opens.
     */
    final synchronized void connect()
    {
        if (this.state != ConnectionState.RECONNECT_SCHEDULED)
        {
            Logger.warningSilent(TAG, strings[0] + this.state);
        }

        if (this.state == ConnectionState.DISCONNECTED)
        {
            Logger.debugSilent(TAG, strings[1]);
            return;
        }

        // Set before opening so callbacks for this attempt find RECONNECT_PENDING, the state
        // onConnected(), markReconnecting() and onError() treat as an attempt in progress.
        this.state = ConnectionState.RECONNECT_PENDING;
        this.connection.connect();
    }

    final void onConnected()
    {
        synchronized (this)
        {
            if (this.state == ConnectionState.DISCONNECTED)
            {
                this.connection.disconnect();
                return;
            }
            else if (this.state == ConnectionState.STOPPING)
            {
                return;
            }
            else if (this.state != ConnectionState.RECONNECT_PENDING)
            {
                Logger.warningSilent(TAG, strings[3] + this.state);
            }

            this.reconnectPending = false;
            this.state = ConnectionState.CONNECTED;
            FileLogger.enable();
        }
        // The handler runs after the monitor is released, so other threads calling the
        // synchronized methods are not held up by its work.
        Logger.debugTaggedSilent(TAG, strings[2]);
        this.listener.onConnected();
    }

    final void onMessage(String message)
    {
        synchronized (this)
        {
            if (state != ConnectionState.CONNECTED)
            {
                Logger.debugSilent(TAG, strings[12] + message);
                return;
            }
        }

        try
        {
            JSONObject parsedMessage = new JSONObject(message);
            FileLogger.writeEntry("", parsedMessage);
            this.listener.onMessage(parsedMessage);
        }
        catch (JSONException error)
        {
            Logger.errorSilentThrowable(TAG, strings[11], error);
        }
    }

    private void onMessage(byte[] rawMessage)
    {
        synchronized (this)
        {
            if (this.state != ConnectionState.CONNECTED)
            {
                Logger.debugSilent(TAG, strings[19]);
                return;
            }
        }

        try
        {
            // Decompression and JSON failures are logged separately; either way the frame is
            // dropped without reaching the handler.
            JSONObject obj = new JSONObject(CryptoUtils.gunzip(rawMessage));

            FileLogger.writeEntry("", obj);
            this.listener.onMessage(obj);
        }
        catch (IOException gzipException)
        {
            Logger.errorSilent(TAG, strings[18]);
        }
        catch (JSONException jsonException)
        {
            Logger.errorSilentThrowable(TAG, strings[17], jsonException);
        }
    }

    /**
     * Runs on every socket close and from stop(). From DISCONNECTED it only stops monitoring;
     * otherwise it logs through markReconnecting(), moves to RECONNECT_SCHEDULED and arms
     * ReconnectTask 3000 ms ahead.
     */
    private void scheduleReconnect(String reason)
    {
        try
        {
            synchronized (this)
            {
                if (this.state == ConnectionState.DISCONNECTED)
                {
                    this.unregister();
                    return;
                }

                markReconnecting();

                this.state = ConnectionState.RECONNECT_SCHEDULED;

                if (this.reconnectTimer != null)
                {
                    this.reconnectTimer.cancel();
                }

                // A fresh timer is needed because a cancelled java.util.Timer cannot schedule
                // further tasks.
                this.reconnectTimer = this.timerFactory.newTimer();
                this.reconnectTimer.schedule(new ReconnectTask(this), 3000);
            }
        }
        finally
        {
            // the listener is notified even when the reconnect is aborted
            this.listener.onDisconnected();
        }
    }

    /**
     * Silent in STOPPING, in DISCONNECTED, and in RECONNECT_PENDING after a failure has been
     * logged. From CONNECTED it logs strings[8] plus strings[7]; from RECONNECT_PENDING it logs
     * strings[9] plus strings[7], or strings[8] plus strings[7] if FlowControl.flag is true.
     */
    private synchronized void markReconnecting()
    {
        if (this.state != ConnectionState.STOPPING && this.state != ConnectionState.DISCONNECTED)
        {
            if (this.reconnectPending && this.state == ConnectionState.RECONNECT_PENDING)
            {
                return;
            }

            this.reconnectPending = true;
            String messageType = strings[8];
            if (this.state == ConnectionState.RECONNECT_PENDING)
            {
                messageType = strings[9];
                if (FlowControl.flag)
                {
                    messageType = strings[8];
                }
            }

            Logger.warningTaggedSilent(TAG, messageType + strings[7]);
        }
    }

    /**
     * Changes no state; reconnecting follows only from a close. Errors are logged at debug level
     * in STOPPING or DISCONNECTED, once per failed run in RECONNECT_PENDING, and with their
     * throwable otherwise.
     */
    private synchronized void onError(Exception error)
    {
        if (this.state != ConnectionState.STOPPING && this.state != ConnectionState.DISCONNECTED)
        {
            if (this.state == ConnectionState.RECONNECT_PENDING)
            {
                // only the first failure while reconnecting is logged
                if (this.reconnectPending)
                {
                    return;
                }

                this.reconnectPending = true;

                Logger.warningTaggedSilent(TAG, strings[5]);
            }
            else
            {
                Logger.errorTaggedSilentThrowable(TAG, strings[4], error);
            }
        }
        else
        {
            Logger.debugSilentThrowable(TAG, strings[6], error);
        }
    }


    /**
     * Adapts MessageSink events to the client's private handlers; onClose drops the close code and
     * sends every close into scheduleReconnect().
     */
    private class SocketCallbacks implements MessageSink
    {
        private final RealtimeClient client;

        SocketCallbacks(RealtimeClient client)
        {
            this.client = client;
        }

        public void onOpen()
        {
            this.client.onConnected();
        }

        public void onError(Exception error)
        {
            this.client.onError(error);
        }

        public void onText(String message)
        {
            this.client.onMessage(message);
        }

        public void onBytes(byte[] data)
        {
            this.client.onMessage(data);
        }

        public void onClose(int code, String message)
        {
            this.client.scheduleReconnect(message);
        }
    }

    // strings are stored XOR-masked and unmasked at class load
    private static String decode(String value)
    {
        // The key is picked by the character's index modulo 5, so applying the routine twice
        // returns the input; the result is interned.
        char[] chars = value.toCharArray();
        for (int index = 0; index < chars.length; index++)
        {
            int key;
            switch (index % 5)
            {
                case 0:
                    key = 45;
                    break;
                case 1:
                    key = 40;
                    break;
                case 2:
                    key = 6;
                    break;
                case 3:
                    key = 2;
                    break;
                default:
                    key = 124;
                    break;
            }
            chars[index] = (char) (chars[index] ^ key);
        }
        return new String(chars).intern();
    }

    private static final String[] strings =
    {
        decode(""),
        decode(""),
        decode(""),
        decode(""),
        decode(""),
        decode(""),
        decode(""),
        decode(""),
        decode(""),
        decode(""),
        decode(""),
        decode(""),
        decode(""),
        decode(""),
        decode(""),
        decode(""),
        decode(""),
        decode(""),
        decode(""),
        decode("")
    };
}
