/*
 * Builder for window requests that holds a window start, end and length alongside the shared
 * fields; each stays 0 until set, and build() passes the builder to WindowRequest.
 */
package com.apptimize;

public abstract class TimeWindowBuilder<T extends TimeWindowBuilder<T>> extends AbstractBuilder<T, WindowRequest> {
    long windowEnd;
    long windowLength;
    long windowStart;

    /**
     * @param context context in which to carry out this request
     */
    public TimeWindowBuilder(SdkContext context) {
        super(context);
    }

    public T setWindowStart(long windowStart) {
        this.windowStart = windowStart;
        return this.self();
    }

    public T setWindowEnd(long windowEnd) {
        this.windowEnd = windowEnd;
        return this.self();
    }

    public T setWindowLength(long windowLength) {
        this.windowLength = windowLength;
        return this.self();
    }

    @Override
    public WindowRequest build() {
        return new WindowRequest(this);
    }
}
