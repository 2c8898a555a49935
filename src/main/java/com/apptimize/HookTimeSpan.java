/*
 * Pairs a mutable start and end with a fixed ReflectiveHooker owner.
 */
package com.apptimize;

class HookTimeSpan
{
    final ReflectiveHooker owner;
    long start;
    long end;

    HookTimeSpan(ReflectiveHooker owner, long start, long end)
    {
        this.owner = owner;
        this.start = start;
        this.end = end;
    }
}
