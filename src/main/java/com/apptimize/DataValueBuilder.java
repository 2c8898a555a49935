/*
 * Adds no behaviour: it passes the SDK context up to LongValueBuilder and keeps the self type.
 */
package com.apptimize;

public abstract class DataValueBuilder<T extends DataValueBuilder<T>> extends LongValueBuilder<T> {
    public DataValueBuilder(SdkContext context) {
        super(context);
    }
}
