/*
 * Logs at verbose level the binding name followed directly by the method's text.
 */
package com.apptimize;

import java.lang.reflect.Method;

final class InvocationTracer {
    static void trace(ViewProperty<?, ?, ?> binding, Method method) {
        Logger.verbose(ViewNode.logTag, binding.name() + method);
    }
}
