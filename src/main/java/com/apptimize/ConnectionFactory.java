/*
 * Creates Connections; DEFAULT builds a WebSocketConnection from the same arguments.
 */
package com.apptimize;

import java.net.URI;
import java.util.List;

interface ConnectionFactory {
    ConnectionFactory DEFAULT = WebSocketConnection::new;

    Connection create(URI uri, MessageSink listener, List headers);
}
