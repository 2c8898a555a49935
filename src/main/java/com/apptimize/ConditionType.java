/*
 * A fixed set of condition kinds, with INVALID as the last constant.
 */
package com.apptimize;

enum ConditionType { VALUE, MAP, LIST, SET, COMPOUND, ATTRIBUTE, INVALID }
