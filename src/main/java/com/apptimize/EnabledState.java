/*
 * Two-valued state; ENABLED and DISABLED are its only values.
 */
package com.apptimize;

enum EnabledState { ENABLED, DISABLED }
