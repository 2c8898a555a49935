package com.apptimize;

/**
 * Receives the events of a Connection.
 */
public interface MessageSink {
    /**
     * The link opened.
     */
    void onOpen();

    /**
     * A text message came in.
     */
    void onText(final String text);

    /**
     * A binary message came in.
     */
    void onBytes(final byte[] bytes);

    /**
     * The link closed, with its close code and reason.
     */
    void onClose(final int code, final String reason);

    /**
     * The link failed with an exception.
     */
    void onError(final Exception exception);
}
