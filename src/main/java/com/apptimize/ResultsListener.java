/*
 * Callbacks for a notification, a process switch between two enrollment snapshots with its source,
 * and changed results.
 */
package com.apptimize;

interface ResultsListener {
    void onNotify();

    void onProcessSwitch(EnrollmentSnapshot from, EnrollmentSnapshot to, ProcessCallback source);

    void onResultsChanged(boolean localActive, TestResults results);
}
