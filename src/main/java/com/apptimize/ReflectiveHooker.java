/*
 * The class-name overload resolves the class and delegates; the Class overload registers the same
 * handler with RuntimeHookManager for every declared method with that name, so all overloads are
 * hooked.
 */
package com.apptimize;

import java.lang.reflect.Method;

// Finds the methods to hook by reflection and registers a handler on each with the hook engine
final class ReflectiveHooker {

    // Hooks the methods of that name the class declares; none when the app does not have the class
    static void hook(String className, String methodName, HookHandler handler) {
        try {
            hook(Class.forName(className), methodName, handler);
        } catch (ClassNotFoundException e) {
            // the hooked library is not in the app
        }
    }

    static void hook(Class<?> type, String methodName, HookHandler handler) {
        // Only methods the class itself declares are searched, inherited ones are not, though
        // private and static ones count; when nothing matches, nothing is hooked.
        for (Method method : type.getDeclaredMethods()) {
            if (method.getName().equals(methodName)) {
                RuntimeHookManager.addHook(method, handler);
            }
        }
    }
}
