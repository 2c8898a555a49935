/*
 * Holds settings given to the SDK: an optional device name with a plain getter and setter, and the
 * LogLevel scale.
 */
package com.apptimize;

public class ApptimizeOptions {

    // Declared from the most to the least verbose: Logger compares ordinals.
    public enum LogLevel {
        VERBOSE, DEBUG, INFO, WARNING, ERROR;

        /**
         * The tag is the constant's own name, so WARNING gives "WARNING".
         */
        String getTag() {
            return name();
        }
    }

    private String deviceName;

    public String getDeviceName() {
        return deviceName;
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }
}
