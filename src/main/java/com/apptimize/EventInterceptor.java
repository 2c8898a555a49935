/*
 * Hooks are installed as a side effect of construction, and each handler holds this instance to
 * reach the manager. Six handlers sit on methods of the library class; the two on the
 * event-builder class share propertiesByTarget, so properties recorded by the names[8] hook are
 * there when the names[9] hook turns the builder into an event.
 */
package com.apptimize;

import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

// Mirrors the calls an app makes on other analytics libraries into this SDK's events and custom attributes:
// it registers its eight handlers on those libraries' methods with the hook engine.
class EventInterceptor {
    static int branchFlag;

    static final String tag = EventInterceptor.class.getSimpleName();

    // hidden: the hooked library class, its event-builder class, the eight hooked methods, and the keys and
    // names the mirrored events and attributes get
    static final String[] names = {"", "", "", "", "", "", "", "", "", "", "", "", "", "", "", ""};

    // the sink of the mirrored events and attributes
    final ExperimentManager manager;

    // the properties set so far on each event-builder object
    final Map<Object, Map<String, String>> propertiesByTarget =
            Collections.synchronizedMap(new WeakHashMap<Object, Map<String, String>>());

    EventInterceptor(final ExperimentManager manager) {
        this.manager = manager;
        ReflectiveHooker.hook(names[0], names[2], new TrackWithPropertiesHandler(this, EventType.CUSTOM));
        ReflectiveHooker.hook(names[0], names[3], new EmptyPropertiesEventHandler(this, EventType.CUSTOM));
        ReflectiveHooker.hook(names[0], names[4], new SingleValueEventHandler(this, names[10], EventType.CUSTOM));
        ReflectiveHooker.hook(names[0], names[5],
                new AttributeEventHandler(this, new String[]{names[11], names[12]}, names[13], EventType.CUSTOM));
        ReflectiveHooker.hook(names[0], names[6], new NamespacedAttributeHandler(this, AttributeType.CUSTOM, names[14]));
        ReflectiveHooker.hook(names[0], names[7], new ReflectiveDataHandler(this));
        ReflectiveHooker.hook(names[1], names[8], new NestedPropertyHandler(this, propertiesByTarget));
        ReflectiveHooker.hook(names[1], names[9], new PropertiesEventHandler(this, propertiesByTarget, EventType.CUSTOM));
    }

    // The event name a builder's properties give, else the builder's class name
    static String buildEventKey(final EventInterceptor owner, final Object target, final Map<String, Object> properties) {
        // A missing or null name falls back to the simple class name; a non-string name is used
        // through toString, e.g. 42 becomes "42".
        final Object name = properties.get(names[15]);
        return name != null ? name.toString() : target.getClass().getSimpleName();
    }
}
