/*
 * Generic builder that holds an interval and a timeout, both in milliseconds, and builds a
 * TimedValue from itself; each setter returns self() so calls chain.
 */
package com.apptimize;

abstract public class LongValueBuilder<T extends LongValueBuilder<T>> extends AbstractBuilder<T, TimedValue> {
    public LongValueBuilder(SdkContext sdkContext) {
        super(sdkContext);
    }
    public T setIntervalMillis(long intervalMillis) {
        this.intervalMillis = intervalMillis;
        return self();
    }
    public T setTimeoutMillis(long timeoutMillis) {
        this.timeoutMillis = timeoutMillis;
        return self();
    }
    /**
     * Both fields stay 0, the Java default for long, until their setters are called.
     */
    protected long intervalMillis;
    protected long timeoutMillis;

    @Override
    public TimedValue build() {
        return new TimedValue(this);
    }
}
