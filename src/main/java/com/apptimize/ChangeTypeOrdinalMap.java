/*
 * Maps each ChangeType ordinal to a number from 1 to 3, in declaration order.
 */
package com.apptimize;

class ChangeTypeOrdinalMap
{
    /**
     * Sized by the enum, so every ordinal is a valid index; a slot that is never set stays 0.
     */
    static final int[] ordinalMap = new int[ChangeType.values().length];
    
    static {
        // Each entry has its own guard, so a missing constant leaves only its own slot at 0.
        try {
            ordinalMap[ChangeType.REMOVED.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            ordinalMap[ChangeType.UPDATED.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            ordinalMap[ChangeType.ADDED.ordinal()] = 3;
        } catch (NoSuchFieldError e) {}
    }
}
