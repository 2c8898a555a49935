/*
 * read always returns null, so callers get no snapshot.
 */
package com.apptimize;

// Reads the enrollment snapshot another process left in the shared store; this tree writes none there
final class SnapshotReader {
    static EnrollmentSnapshot read(SdkEnvironment.Store store, AppContext context) {
        return null;
    }
}
