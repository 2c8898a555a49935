/*
 * getName returns the constant's declared name, so CACHE_STATE gives "CACHE_STATE"; renaming a
 * constant changes what is reported.
 */
package com.apptimize;

// Analytics keys, each reported at most once by EventReporter.
enum Keys {
    CACHE_STATE,
    CERTIFICATE,
    DUPLICATE_BINDING,
    ERROR,
    LOGGED_EVENT,
    MAIN_THREAD_BLOCKED,
    MESSAGE,
    OPTIONAL_FEATURE,
    PRIMARY_ENTRY,
    SETTINGS_ERROR,
    TIMESTAMP_PARSE_ERROR;

    String getName() {
        return name();
    }
}
