/*
 * A self-typed BasicBuilder that adds nothing and passes the SdkContext up.
 */
package com.apptimize;

public abstract class PlainBuilder<T extends PlainBuilder<T>> extends BasicBuilder<T> {
    public PlainBuilder(SdkContext context) {
        super(context);
    }
}
