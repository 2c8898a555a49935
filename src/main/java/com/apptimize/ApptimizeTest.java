/*
 * The base class every code block test extends; baseline is the one method each subclass must
 * supply.
 */
package com.apptimize;

// A code block test: baseline() and one public no-argument method per variant, named as the variant's method name.
// The subclass must be a public class for its variant methods to be called.
public abstract class ApptimizeTest {
    public abstract void baseline();
}
