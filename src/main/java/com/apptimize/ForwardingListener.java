/*
 * Passes tracking callbacks straight to a CommandChannel: test events are sent as timestamps and
 * tracking events with their name, type and properties, without filtering or transforming them.
 */
package com.apptimize;

import java.util.Map;

class ForwardingListener implements TrackingListener {
    final CommandChannel commandChannel;

    @Override
    public void onTestEvent(long testId) {
        commandChannel.sendTimestamp(testId);
    }

    @Override
    public void onTrackingEvent(final String name, final EventType eventType, final Map<String, Object> properties) {
        commandChannel.sendEvent(name, eventType, properties);
    }

    private ForwardingListener(final CommandChannel commandChannel) {
        this.commandChannel = commandChannel;
    }

    // Package-level entry point to the private constructor
    ForwardingListener(final CommandChannel commandChannel, final PlaceholderMarker accessTag) {
        // The accessTag argument is never read; it exists only so this signature differs from the
        // private one.
        this(commandChannel);
    }

}
