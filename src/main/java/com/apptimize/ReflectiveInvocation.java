/*
 * Defers one reflected method call. get() logs the Method under a fixed tag, then passes the
 * receiver, the method, a prior result and the arguments to RuntimeHookManager.invokeHooks and
 * returns what it yields. All four fields are final, so each get() repeats the same dispatch with
 * the same inputs.
 */
package com.apptimize;

import java.lang.reflect.Method;

final class ReflectiveInvocation extends DeferredValue<Object> {
    /**
     * Decoded once, when the class loads.
     */
    private static final String invokeTag = decode("");

    final Method method;
    final Object thisObj;
    final Object result;
    final Object[] args;
    ReflectiveInvocation(final Method method, final Object thisObj, final Object result, final Object[] args) {
        this.method = method;
        this.thisObj = thisObj;
        this.result = result;
        this.args = args;
    }

    @Override
    public Object get() {
        FileLogger.logValue(invokeTag, this.method);
        // The stored result goes to the hooks alongside the call details, so invokeHooks sees the
        // call's existing outcome.
        return RuntimeHookManager.invokeHooks(this.thisObj, this.method, this.result, this.args);
    }

    // Reverses the XOR masking applied to string constants.
    private static String decode(String encoded) {
        // Each character is XORed with a mask chosen by its position modulo 5, so applying the
        // same masks twice restores the input. For example, index 7 gives 7 % 5 = 2 and so uses
        // mask 122. The result is interned.
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int mask;
            switch (i % 5) {
                case 0:
                    mask = 106;
                    break;
                case 1:
                    mask = 23;
                    break;
                case 2:
                    mask = 122;
                    break;
                case 3:
                    mask = 114;
                    break;
                default:
                    mask = 99;
                    break;
            }
            chars[i] = (char) (chars[i] ^ mask);
        }
        return new String(chars).intern();
    }
}
