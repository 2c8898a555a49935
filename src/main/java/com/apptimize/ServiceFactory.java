package com.apptimize;

final class ServiceFactory extends DeferredValue<HostContext> {

    @Override
    public HostContext get() {
        final EventReporter eventReporter = new EventReporter();
        final HostContext settings = new HostContext(eventReporter, new SessionState(), new EventReporterHook(eventReporter));
        KeyValueStore.register(settings);
        return settings;
    }
}
