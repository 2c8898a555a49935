/*
 * A typed dynamic variable. The create factories register a new variable through VarSupplier,
 * which may hand back a variable already registered under that name. value() resolves the current
 * value through ObjectVariableResolver, using the variable and the SDK options.
 */
package com.apptimize;

// A dynamic variable: its name, optional qualifier, value type and default value.
public class ApptimizeVar<T> {
    final String key;
    final String subKey;
    /**
     * The attribute class that the factory chose, for example StringAttribute.class for
     * createString.
     */
    final Object type;
    final T defaultValue;

    ApptimizeVar(String key, String subKey, Object type, T defaultValue) {
        this.key = key;
        this.subKey = subKey;
        this.type = type;
        this.defaultValue = defaultValue;
    }

    public static ApptimizeVar<String> createString(String name, String defaultValue) {
        return create(name, StringAttribute.class, defaultValue);
    }

    /**
     * The int default is boxed, so the variable's value type is Integer.
     */
    public static ApptimizeVar<Integer> createInteger(String name, int defaultValue) {
        return create(name, IntegerAttribute.class, defaultValue);
    }

    public static ApptimizeVar<Double> createDouble(String name, double defaultValue) {
        return create(name, DoubleAttribute.class, defaultValue);
    }

    // The variable registered under this name and qualifier, else this new one
    @SuppressWarnings("unchecked")
    private static <T> ApptimizeVar<T> create(String name, Object type, T defaultValue) {
        // The cast assumes that a variable already registered under this name has the same T;
        // subKey is always null from these factories.
        return (ApptimizeVar<T>) new VarSupplier(new ApptimizeVar<T>(name, null, type, defaultValue)).get();
    }

    // The value the user's variant gives, else the default
    @SuppressWarnings("unchecked")
    public T value() {
        // A new resolver is built on every call; nothing is cached in this class.
        return (T) new ObjectVariableResolver(defaultValue, this, Apptimize.options).get();
    }
}
