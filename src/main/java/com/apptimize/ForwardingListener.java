package com.apptimize;

import java.util.Map;

class ForwardingListener implements ChannelListener {
    final CommandChannel commandChannel;

    @Override
    public void onTime(long drift) {
        commandChannel.sendTimestamp(drift);
    }

    @Override
    public void onEvent(final String name, final EventType eventType, final Map<String, Object> properties) {
        commandChannel.sendEvent(name, eventType, properties);
    }

    private ForwardingListener(final CommandChannel commandChannel) {
        this.commandChannel = commandChannel;
    }

    // Package-level entry point to the private constructor
    ForwardingListener(final CommandChannel commandChannel, final ChannelAccessTag accessTag) {
        this(commandChannel);
    }

}
