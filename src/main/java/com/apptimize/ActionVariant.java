package com.apptimize;

// A variant whose actions are stamped with the id of its test
public abstract class ActionVariant extends Variant {
    ActionVariant(Settings2 settings, Attributes attributes) {
        super(settings, attributes);
    }

    abstract PayloadBundle getActions();
}
