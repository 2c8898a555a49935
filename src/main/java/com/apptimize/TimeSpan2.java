package com.apptimize;

class TimeSpan2
{
    final ReflectiveHooker owner;
    long start;
    long end;

    TimeSpan2(ReflectiveHooker owner, long start, long end)
    {
        this.owner = owner;
        this.start = start;
        this.end = end;
    }
}
