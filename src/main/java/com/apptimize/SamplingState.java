/*
 * Each constant pairs a stored number with a share from 0 to 1; only ENABLED has a non-zero share.
 */
package com.apptimize;

// Sampling states, their stored number and the share of installs each takes (no sampling: all enabled, none sampled).
enum SamplingState {
    NONE(0, 0.0),
    DEFAULT(1, 0.0),
    ENABLED(2, 1.0),
    EXCLUDED(3, 0.0),
    SAMPLED(4, 0.0),
    PENDING(5, 0.0);

    private final int value;
    private final double fraction;

    SamplingState(int value, double fraction) {
        this.value = value;
        this.fraction = fraction;
    }

    /**
     * The number stored for the state, 0 to 5 in declaration order.
     */
    int getValue() {
        return value;
    }

    double getFraction() {
        return fraction;
    }
}
