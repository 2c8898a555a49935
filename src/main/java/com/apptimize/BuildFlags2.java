package com.apptimize;

// Base of the built request records; also carries an opaque flag that stays false.
public abstract class BuildFlags2 {
    static boolean debug;
}
