package com.apptimize;

// The HTTP fetch engine's log tag (HttpConnectionCallback logs under it).
class ConnectionFetcher {
    static final String TAG = ConnectionFetcher.class.getSimpleName();
}
