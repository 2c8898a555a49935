package com.apptimize;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FileLogger {

    private static final String[] strings;

    static {
        String[] encoded = {
                "", "", "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "", ""
        };
        strings = new String[encoded.length];
        for (int i = 0; i < encoded.length; i++) {
            strings[i] = decode(encoded[i]);
        }
    }

    private static final String tag = FileLogger.class.getSimpleName();
    private static AppContext config = null;
    private static Context context = null;
    private static boolean enabled = false;
    private static OutputStreamWriter writer = null;
    private static int entryCount = 0;
    private static int sessionId = 0;

    /**
     * Reverses the XOR masking of an embedded string.
     */
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 117;
                    break;
                case 1:
                    key = 16;
                    break;
                case 2:
                    key = 1;
                    break;
                case 3:
                    key = 94;
                    break;
                default:
                    key = 67;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

    /**
     * Sets the host context and the Android context used for logging.
     */
    public static void initialize(AppContext config, Context context) {
        if (DebugSettings.enabled) {
            FileLogger.config = config;
            FileLogger.context = context;
        }
    }

    /**
     * Enables logging to file.
     */
    public static void enable() {
        enabled = true;
    }

    /**
     * Disables logging to file.
     */
    public static void disable() {
        logMessage(strings[3]);
        enabled = false;
        try {
            if (writer != null) {
                writer.close();
            }
        } catch (IOException ioe) {
            // We could not close the file, so give up.
        } finally {
            writer = null;
        }
    }

    /**
     * Logs the string form of the value under the given key.
     */
    public static void logValue(String message, Object object) {
        String value;
        if (!DebugSettings.enabled || !enabled) {
            return;
        } else if (object == null) {
            value = strings[1];
        } else {
            value = object.toString();
        }

        // Skip values matching the excluded patterns
        if (value.contains(strings[0]) || value.contains(strings[2])) {
            return;
        }

        try {
            JSONObject json = new JSONObject().put(message, value);
            writeEntry("", json);
        } catch (JSONException je) {
            // Log an empty entry instead
            writeEntry("", new JSONObject());
        }
    }

    /**
     * Logs the string form of the value under the given key, together with
     * the current stack trace.
     */
    public static void logObject(String message, Object object) {
        String value;
        if (!DebugSettings.enabled || !enabled) {
            return;
        } else if (object == null) {
            value = strings[19];
        } else {
            value = object.toString();
        }

        // Skip values matching the excluded pattern
        if (value.contains(strings[20])) {
            return;
        }

        try {
            JSONObject json = new JSONObject()
                    .put(message, value)
                    .put(strings[18], Arrays.toString(Thread.currentThread().getStackTrace()));
            writeEntry("", json);
        } catch (JSONException je) {
            // Log an empty entry instead
            writeEntry("", new JSONObject());
        }
    }

    /**
     * Logs a string message together with the current stack trace.
     */
    public static void logMessage(String message) {
        if (!DebugSettings.enabled || !enabled) {
            return;
        }

        try {
            JSONObject json = new JSONObject()
                    .put(strings[22], message)
                    .put(strings[21], Arrays.toString(Thread.currentThread().getStackTrace()));
            writeEntry("", json);
        } catch (JSONException je) {
            // Log an empty entry instead
            writeEntry("", new JSONObject());
        }
    }

    /**
     * Logs a message, the current stack trace and a list of configs.
     */
    public static void logList(String message, List<PayloadBundle> list) {

        if (!DebugSettings.enabled || !enabled) {
            return;
        }

        try {
            JSONArray jsonArray = new JSONArray();
            for (PayloadBundle config : list) {
                jsonArray.put(config.toJson());
            }

            JSONObject json = new JSONObject()
                    .put(strings[17], message)
                    .put(strings[15], Arrays.toString(Thread.currentThread().getStackTrace()))
                    .put(strings[16], jsonArray);
            writeEntry("", json);
        } catch (JSONException je) {
            // Log an empty entry instead
            writeEntry("", new JSONObject());
        }
    }

    /**
     * Writes the entry to the log file line by line, opening the file on first use.
     */
    public static synchronized void writeEntry(String prefix, JSONObject json) {

        if (!DebugSettings.enabled || !enabled || context == null) {
            return;
        }

        if (writer == null) {
            try {
                Logger.infoSilent(tag, strings[11] + context.getFilesDir().getAbsolutePath());
                File file = new File(context.getFilesDir().getAbsolutePath(), strings[7]);
                writer = new OutputStreamWriter(new FileOutputStream(file, true), strings[13]);
                System.out.println(strings[14] + writer + strings[5] + file);
                sessionId = config.getSessionState().getSessionId();
                logMessage(strings[8] + sessionId);
            } catch (Exception e) {
                // We could not open the file, so give up.
                Logger.infoSilentThrowable(tag, strings[12], e);
            }
        }

        if (writer != null) {
            try {
                String[] lines = json.toString(4).split(strings[4]);
                for (int i = 0; i < lines.length; i++) {
                    // Prefix each line with the session id and the running entry count.
                    String dataLine = prefix + sessionId + "" + entryCount + strings[10] + lines[i];
                    entryCount++;

                    if (writer != null) {
                        try {
                            writer.write(dataLine + "\n");
                        } catch (Exception e) {
                            // Just ignore the error
                        }
                    }
                }
                try {
                    writer.flush();
                } catch (Exception e) {
                    // Just ignore the error.
                }
            } catch (JSONException e) {
                Logger.infoSilentThrowable(tag, strings[9] + prefix + strings[6] + json, e);
            }
        }
    }
}
