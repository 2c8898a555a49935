/*
 * Static getters for the key, subKey, type and default value of an ApptimizeVar, read straight
 * from its fields.
 */
package com.apptimize;

final class VariableAccess {
    static String getKey(ApptimizeVar<?> var) {
        return var.key;
    }

    static String getSubKey(ApptimizeVar<?> var) {
        return var.subKey;
    }

    static Object getType(ApptimizeVar<?> var) {
        return var.type;
    }

    static <T> T getDefaultValue(ApptimizeVar<T> var) {
        return var.defaultValue;
    }
}
