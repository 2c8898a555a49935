package com.apptimize;

import java.io.IOException;

// A socket to the editor; its events go to the MessageSink it was made with.
interface Connection {
    // Sends a binary frame.
    void send(byte[] data) throws IOException;

    // Disconnects.
    void disconnect();

    // Connects, without waiting.
    void connect();
}
