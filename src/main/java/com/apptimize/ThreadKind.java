/*
 * LISTENERS is the only constant, so every post call names it.
 */
package com.apptimize;

// Where TaskFactory.post runs a task
enum ThreadKind {
    LISTENERS
}
