/*
 * Builds a new AppContext on each call, giving one EventReporter to both the context and its hook,
 * and registers the context with KeyValueStore before returning it.
 */
package com.apptimize;

final class ServiceFactory extends DeferredValue<AppContext> {

    @Override
    public AppContext get() {
        final EventReporter eventReporter = new EventReporter();
        final AppContext context = new AppContext(eventReporter, new SessionState(), new EventReporterHook(eventReporter));
        KeyValueStore.register(context);
        return context;
    }
}
