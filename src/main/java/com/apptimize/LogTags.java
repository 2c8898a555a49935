/*
 * Holds the default log tag, which is this class's simple name.
 */
package com.apptimize;

final class LogTags {
    static final String DEFAULT_TAG = LogTags.class.getSimpleName();
}
