/*
 * Checks through reflection whether an optional feature is on and, if so, records
 * Keys.OPTIONAL_FEATURE with the context's event reporter. loadProbeClass loads a class by a name
 * unmasked when this class loads. isEnabled calls a no-argument static method on that class and
 * unboxes its Boolean result. reportIfEnabled wraps both and logs each checked reflective failure
 * under its own message instead of rethrowing it.
 */
package com.apptimize;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class OptionalFeatureProbe {
    private static final String[] lookupNames = {
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode(""),
    };

    private static final String logTag = OptionalFeatureProbe.class.getSimpleName();

    // Strings are stored with a repeating five-value XOR mask and unmasked on class load.
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int index = 0; index < chars.length; index++) {
            int mask;
            switch (index % 5) {
                case 0:
                    mask = 103;
                    break;
                case 1:
                    mask = 37;
                    break;
                case 2:
                    mask = 72;
                    break;
                case 3:
                    mask = 54;
                    break;
                default:
                    mask = 77;
                    break;
            }
            chars[index] = (char) (chars[index] ^ mask);
        }
        return new String(chars).intern();
    }

    public static Class<?> loadProbeClass() throws ClassNotFoundException {
        // Class.forName uses this class's loader and initializes the loaded class; it throws
        // ClassNotFoundException when the class is absent.
        return Class.forName(OptionalFeatureProbe.lookupNames[5]);
    }

    public static boolean isEnabled()
            throws ClassNotFoundException, NoSuchMethodException, IllegalAccessException, InvocationTargetException {
        Class<?> probe = loadProbeClass();
        // getMethod finds only public methods, inherited ones included; passing no parameter types
        // selects the no-argument overload.
        Method method = probe.getMethod(OptionalFeatureProbe.lookupNames[4]);
        // A null receiver works only for a static method; for an instance method invoke throws
        // NullPointerException.
        Boolean publicReturnValue = (Boolean) method.invoke(null);
        return publicReturnValue.booleanValue();
    }

    public static void reportIfEnabled(AppContext ctx) {
        // Each checked reflective failure is logged and swallowed, so a missing class or method
        // does not reach the caller and nothing is recorded.
        try {
            if (isEnabled()) {
                ctx.getEventReporter().recordKey(Keys.OPTIONAL_FEATURE);
            }
        } catch (ClassNotFoundException e) {
            Logger.debugSilentThrowable(OptionalFeatureProbe.logTag, OptionalFeatureProbe.lookupNames[1], e);
        } catch (NoSuchMethodException e) {
            Logger.debugSilentThrowable(OptionalFeatureProbe.logTag, OptionalFeatureProbe.lookupNames[2], e);
        } catch (IllegalAccessException e) {
            Logger.debugSilentThrowable(OptionalFeatureProbe.logTag, OptionalFeatureProbe.lookupNames[0], e);
        } catch (InvocationTargetException e) {
            Logger.debugSilentThrowable(OptionalFeatureProbe.logTag, OptionalFeatureProbe.lookupNames[3], e);
        }
    }
}
