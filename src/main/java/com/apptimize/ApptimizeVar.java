package com.apptimize;

// A dynamic variable: its name, optional qualifier, value type and default value.
public class ApptimizeVar<T> {
    final String key;
    final String subKey;
    final Object type;
    final T defaultValue;

    ApptimizeVar(String key, String subKey, Object type, T defaultValue) {
        this.key = key;
        this.subKey = subKey;
        this.type = type;
        this.defaultValue = defaultValue;
    }
}
