/*
 * Keeps a process-wide registry that maps each variable key to the variables registered under it,
 * so that registering a variable whose key and sub-key are already present returns the stored
 * instance instead of the new one. Both methods are synchronized on the class, but getRegistry
 * returns the live map itself, so callers that read it afterwards do so outside that lock.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ApptimizeVarRegistry {

    private static final String logPrefix = decode("");
    private static final String tag = ApptimizeVarRegistry.class.getSimpleName();
    final private static Map<String, List<ApptimizeVar<?>>> registry = new HashMap<>();

    /**
     * Finds or creates the list for the variable's key and logs a repeated key. When
     * RuntimeFlags.branchFlag is set, a repeated key's list is replaced by an empty one, so the
     * new variable is stored and returned. A null sub-key matches only a stored null sub-key;
     * other sub-keys are compared with equals.
     */
    public static synchronized <T> ApptimizeVar<T> findOrAdd(ApptimizeVar<T> var) {
        final boolean branchFlag = RuntimeFlags.branchFlag;
        final String varName = VariableAccess.getKey(var);
        if (registry.containsKey(varName)) {
            Logger.debugTagged(tag, logPrefix + BuildFlags.formatKey(varName));
            if (branchFlag) {
                registry.put(varName, new ArrayList<ApptimizeVar<?>>());
            }
        } else {
            registry.put(varName, new ArrayList<ApptimizeVar<?>>());
        }
        List<ApptimizeVar<?>> variablesForName = registry.get(varName);
        for (ApptimizeVar<?> existingVar : variablesForName) {
            if (VariableAccess.getSubKey(var) == null) {
                if (VariableAccess.getSubKey(existingVar) == null) {
                    return (ApptimizeVar<T>) existingVar;
                }
            } else if (VariableAccess.getSubKey(var).equals(VariableAccess.getSubKey(existingVar))) {
                return (ApptimizeVar<T>) existingVar;
            }
            if (branchFlag) {
                break;
            }
        }
        registry.get(varName).add(var);
        return var;
    }

    public static synchronized Map<String, List<ApptimizeVar<?>>> getRegistry() {
        return registry;
    }

    // strings are stored XOR-encoded and decoded once on class load
    private static String decode(final String value) {
        // XORs each character with one of five key values, chosen by its index modulo 5, then
        // interns the result.
        final char[] chars = value.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            final int key;
            switch (i % 5) {
                case 0:
                    key = 68;
                    break;
                case 1:
                    key = 70;
                    break;
                case 2:
                    key = 119;
                    break;
                case 3:
                    key = 5;
                    break;
                default:
                    key = 49;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

}
