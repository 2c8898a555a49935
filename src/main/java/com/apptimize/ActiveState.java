/*
 * Holds a two-valued state, ACTIVE or INACTIVE, for code elsewhere.
 */
package com.apptimize;

enum ActiveState { ACTIVE, INACTIVE }
