/*
 * The kinds of change in the order removed, updated, added; each constant's ordinal follows this
 * order.
 */
package com.apptimize;

enum ChangeType {
    REMOVED, UPDATED, ADDED
}
