package com.apptimize;

/**
 * Receives the outcome of a message operation.
 */
public interface MessageSink {
    void onEvent();

    /**
     * A string result was returned.
     */
    void onText(final String text);

    /**
     * A binary result was returned.
     */
    void onBytes(final byte[] bytes);

    /**
     * The operation returned a status code and a message.
     */
    void onCode(final int responseCode, final String message);

    /**
     * The operation failed with an exception.
     */
    void onError(final Exception exception);
}
