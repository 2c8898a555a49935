/*
 * Two callbacks reporting that a connection came up or went down.
 */
package com.apptimize;

public interface ConnectionListener
{
    void onConnected();

    void onDisconnected();
}
