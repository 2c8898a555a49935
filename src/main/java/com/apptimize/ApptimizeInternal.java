/*
 * Wraps an ExperimentManager, a CommandChannel and an AppContext, and exposes the SDK's internal
 * operations: running code-block tests by reflection, reading variable values, recording events
 * and metrics, and setting attributes. Static helpers validate a Properties object, map selected
 * values through fixed alias tables and clamp interval settings to at least 3000. A static
 * initializer fills a string table, the allowed key set and three alias maps by passing each
 * literal through decodeChars and then decodeString; the rest of the class reads that table by
 * index for log text, property keys and method names. Most instance methods delegate to
 * experimentManager, and those that change attributes then call sendKeys on the command channel
 * when one exists.
 */
package com.apptimize;

import android.content.Context;
import android.os.StrictMode;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

public class ApptimizeInternal {
    /**
     * Set in the static initializer to the class's simple name and used as the tag for every
     * Logger call in this class.
     */
    private static final String logTag;

    /**
     * Public and non-final, so any code can replace it; the static initializer gives it its first
     * value.
     */
    public static String label;

    //The set of property keys that may be set on an Apptimize object.
    final static Set<String> allowedKeys;

    //The aliases that can be used to select an environment.
    final static Map<String, String> environmentAliases;

    /**
     * Unmodifiable; getSdkMode maps the value it finds through this table, and any value that is
     * not a key here makes lookupProperty throw.
     */
    final static Map<String, String> sdkModeAliases;

    /**
     * Unmodifiable; getLogLevel resolves values through it in the same way as sdkModeAliases.
     */
    final static Map<String, String> logLevelAliases;

    /**
     * Read only by fixed position, from 0 to 73, so every index used in the methods below depends
     * on the order of the initializer; inserting or removing one entry shifts every later lookup.
     */
    private static final String[] strings;

    private final ExperimentManager experimentManager;
    private final CommandChannel commandChannel;
    private final AppContext engine;
    private final Context context;
    private final String appId;
    private final SdkEnvironment primaryEnvironment;
    private final SdkEnvironment secondaryEnvironment;
    private final ApptimizeOptions options;
    private final Properties properties;
    private final boolean enabled;

    static {
        // Holds 74 entries, one for each index from 0 to 73; the order must not change because
        // callers address entries by position.
        strings = new String[]{
                decodeString(decodeChars("")),
                decodeString(decodeChars("")),
                decodeString(decodeChars("")),
                decodeString(decodeChars("")),
                decodeString(decodeChars("")),
                decodeString(decodeChars("")),
                decodeString(decodeChars("")),
                decodeString(decodeChars("")),
                decodeString(decodeChars("")),
                decodeString(decodeChars("")),
                decodeString(decodeChars("")),
                decodeString(decodeChars("")),
                decodeString(decodeChars("")),
                decodeString(decodeChars("")),
                decodeString(decodeChars("")),
                decodeString(decodeChars("")),
                decodeString(decodeChars("")),
                decodeString(decodeChars("")),
                decodeString(decodeChars("")),
                decodeString(decodeChars("")),
                decodeString(decodeChars("")),
                decodeString(decodeChars("")),
                decodeString(decodeChars("")),
                decodeString(decodeChars("")),
                decodeString(decodeChars("")),
                decodeString(decodeChars("")),
                decodeString(decodeChars("")),
                decodeString(decodeChars("")),
                decodeString(decodeChars("")),
                decodeString(decodeChars("")),
                decodeString(decodeChars("")),
                decodeString(decodeChars("")),
                decodeString(decodeChars("")),
                decodeString(decodeChars("")),
                decodeString(decodeChars("")),
                decodeString(decodeChars("")),
                decodeString(decodeChars("")),
                decodeString(decodeChars("")),
                decodeString(decodeChars("")),
                decodeString(decodeChars("")),
                decodeString(decodeChars("")),
                decodeString(decodeChars("")),
                decodeString(decodeChars("")),
                decodeString(decodeChars("")),
                decodeString(decodeChars("")),
                decodeString(decodeChars("")),
                decodeString(decodeChars("")),
                decodeString(decodeChars("")),
                decodeString(decodeChars("")),
                decodeString(decodeChars("")),
                decodeString(decodeChars("")),
                decodeString(decodeChars("")),
                decodeString(decodeChars("")),
                decodeString(decodeChars("")),
                decodeString(decodeChars("")),
                decodeString(decodeChars("")),
                decodeString(decodeChars("")),
                decodeString(decodeChars("")),
                decodeString(decodeChars("")),
                decodeString(decodeChars("")),
                decodeString(decodeChars("")),
                decodeString(decodeChars("")),
                decodeString(decodeChars("")),
                decodeString(decodeChars("")),
                decodeString(decodeChars("")),
                decodeString(decodeChars("")),
                decodeString(decodeChars("")),
                decodeString(decodeChars("")),
                decodeString(decodeChars("")),
                decodeString(decodeChars("")),
                decodeString(decodeChars("")),
                decodeString(decodeChars("")),
                decodeString(decodeChars("")),
                decodeString(decodeChars(""))
        };
        // Assigned after the string table, which is harmless here because this line does not read
        // the table.
        logTag = ApptimizeInternal.class.getSimpleName();
        label = decodeString(decodeChars(""));

        // Built in a mutable set and then wrapped, so later code can only read it;
        // sanitizeProperties rejects any property name that is not in it, and duplicate entries
        // would collapse into one.
        Set<String> backingSet = new HashSet<>();
        backingSet.add(decodeString(decodeChars("")));
        backingSet.add(decodeString(decodeChars("")));
        backingSet.add(decodeString(decodeChars("")));
        backingSet.add(decodeString(decodeChars("")));
        backingSet.add(decodeString(decodeChars("")));
        backingSet.add(decodeString(decodeChars("")));
        backingSet.add(decodeString(decodeChars("")));
        backingSet.add(decodeString(decodeChars("")));
        backingSet.add(decodeString(decodeChars("")));
        backingSet.add(decodeString(decodeChars("")));
        // unmodifiableSet returns a read-only view of backingSet, which stays reachable only
        // inside this block, so the allowed keys are fixed from here on.
        allowedKeys = Collections.unmodifiableSet(backingSet);

        // Each alias table gets two entries; lookupProperty returns the mapped value for a key and
        // throws for anything else.
        Map<String, String> backingMap = new HashMap<>();
        backingMap.put(decodeString(decodeChars("")), decodeString(decodeChars("")));
        backingMap.put(decodeString(decodeChars("")), decodeString(decodeChars("")));
        environmentAliases = Collections.unmodifiableMap(backingMap);

        // A new HashMap is needed for each table because unmodifiableMap only wraps its argument,
        // so refilling the previous map would silently change environmentAliases.
        backingMap = new HashMap<>();
        backingMap.put(decodeString(decodeChars("")), decodeString(decodeChars("")));
        backingMap.put(decodeString(decodeChars("")), decodeString(decodeChars("")));
        sdkModeAliases = Collections.unmodifiableMap(backingMap);

        backingMap = new HashMap<>();
        backingMap.put(decodeString(decodeChars("")), decodeString(decodeChars("")));
        backingMap.put(decodeString(decodeChars("")), decodeString(decodeChars("")));
        logLevelAliases = Collections.unmodifiableMap(backingMap);
    }

    /**
     * Only stores its collaborators and does no other work; initialize must be called afterwards
     * to start the environment tasks and services.
     */
    public ApptimizeInternal(ExperimentManager experimentManager,
                             CommandChannel commandChannel,
                             AppContext engine,
                             Context context,
                             String appId,
                             SdkEnvironment primaryEnvironment,
                             SdkEnvironment secondaryEnvironment,
                             ApptimizeOptions options,
                             Properties properties,
                             boolean enabled) {
        // flowFlag is read once; when it is set, the shared FlowCounter.value is incremented after
        // the fields are stored.
        boolean flag = AppContext.flowFlag;
        this.experimentManager = experimentManager;

        this.commandChannel = commandChannel;
        this.engine = engine;
        this.context = context;
        this.appId = appId;
        this.primaryEnvironment = primaryEnvironment;
        this.secondaryEnvironment = secondaryEnvironment;
        this.options = options;
        this.properties = properties;
        this.enabled = enabled;
        if (flag) {
            int value = FlowCounter.value;
            value++;
            FlowCounter.value = value;
        }
    }

    /**
     * Runs a test method picked by name, falling back to test.baseline() when no usable method is
     * found. The name is strings[63] when attribute is null, otherwise the attribute's method
     * name. The method must be a public method that takes no arguments and declares only unchecked
     * exceptions. A RuntimeException thrown by the test is logged and returned rather than thrown;
     * success or a fallback returns null, and any other Throwable is rethrown unchanged through
     * rethrow.
     */
    public static RuntimeException runTest(ApptimizeTest test, CodeBlockBinding attribute, String attributeKey, ExperimentManager experimentManager) {
        try {
            boolean flag = AppContext.flowFlag;

            //Which method was run. The baseline method unless overridden.
            String methodName = strings[63];

            //Reflect over the user's test and execute it.
            try {
                //Get the method name associated with the given attribute. If the attribute is null, calls baseline.
                if (attribute != null) {
                    // A non-null attribute overrides the default name, so runTestWithArgs can pick
                    // any method by name.
                    methodName = attribute.getMethodName();
                }

                //The method that this attribute corresponds to.
                Method method;

                try {
                    // getMethod finds only public methods, inherited ones included, and here only
                    // those with no parameters.
                    method = test.getClass().getMethod(methodName);
                } catch (NoSuchMethodException ex) {
                    method = null;
                    //An alternative spelling of the method name to look up instead.
                    String instantiateMethodName = null;
                    //The method name reported if no method can be found.
                    String loggedMethodName = methodName;
                    // Two spellings are tried in turn. In the first branch the error log still
                    // names the method originally asked for; in the second it names the rewritten
                    // spelling.
                    if (methodName.contains(strings[40])) {
                        instantiateMethodName = methodName.replace(strings[66], strings[61]);
                    } else if (methodName.contains(strings[39])) {
                        instantiateMethodName = methodName.replace(strings[48], strings[44]);
                        loggedMethodName = instantiateMethodName;
                    }

                    if (instantiateMethodName != null) {
                        try {
                            method = test.getClass().getMethod(instantiateMethodName);
                            // methodName changes only when the second lookup succeeds, so later
                            // log lines name the method that will actually run.
                            methodName = instantiateMethodName;
                        } catch (NoSuchMethodException ex1) {
                            method = null;
                        }
                    }

                    // baseline is called directly rather than by reflection, so a RuntimeException
                    // it throws goes to the outer catch below and is returned to the caller.
                    if (method == null) {
                        //No matching method was found, run the baseline instead.
                        Logger.errorTagged(ApptimizeInternal.logTag, strings[42] + loggedMethodName + strings[49] + attributeKey + strings[54]);
                        methodName = strings[59];
                        test.baseline();
                        return null;
                    }
                }

                if (attribute != null) {
                    Logger.infoTagged(ApptimizeInternal.logTag, strings[64] + attributeKey + strings[46] + methodName + strings[56]);
                }

                //Make sure that all exceptions thrown within the given method are runtime exceptions.
                for (Class<?> exceptionType : method.getExceptionTypes()) {
                    // A method that declares any checked exception, for example one with throws
                    // IOException, is never invoked even if it would not throw; baseline runs
                    // instead.
                    if (!RuntimeException.class.isAssignableFrom(exceptionType)) {
                        //If a checked exception was found when calling the test method, call baseline.
                        Logger.errorTagged(ApptimizeInternal.logTag, strings[70] + methodName + strings[41] + attributeKey + strings[62]);
                        methodName = strings[60];
                        test.baseline();
                        return null;
                    }
                    // When flowFlag is set, the loop stops after checking the first declared
                    // exception type.
                    if (flag) {
                        break;
                    }
                }

                if (attribute != null && experimentManager != null) {
                    // Refreshes the test only after a runnable method has been confirmed and only
                    // when an attribute was given, so the baseline fallbacks above never refresh.
                    experimentManager.refreshTest(BuildFlags.composeKey(strings[69], null, attributeKey));
                }

                //All exceptions are runtime exceptions, call this method.
                try {
                    // Invoked on the test instance with no arguments; anything the method throws
                    // arrives wrapped in InvocationTargetException.
                    method.invoke(test);
                    return null;
                } catch (IllegalAccessException e) {
                    // Logged together with the exception, after which baseline runs in place of
                    // the inaccessible method.
                    Logger.errorTaggedThrowable(ApptimizeInternal.logTag, strings[65] + methodName + strings[57] + attributeKey + strings[51],
                            e);

                    //Call the baseline method and end.
                    methodName = strings[50];
                    test.baseline();
                    return null;
                } catch (InvocationTargetException e) {
                    //If the cause of the exception is a runtime exception, return that.
                    if (e.getCause() instanceof RuntimeException) {
                        // A runtime cause is unwrapped and returned, so the caller gets the test's
                        // own exception rather than the reflection wrapper.
                        Logger.errorTaggedThrowable(ApptimizeInternal.logTag, strings[43] + methodName + strings[68] + attributeKey + strings[58],
                                e);
                        return (RuntimeException) e.getCause();
                    }
                    // Any other cause, such as an Error, is logged and the method returns null
                    // without running baseline.
                    Logger.errorTaggedThrowable(ApptimizeInternal.logTag, strings[45] + methodName + strings[55] + attributeKey + strings[47],
                            e);
                    return null;
                }
            } catch (RuntimeException ex) {
                //A runtime exception thrown while running the test is logged and returned.
                Logger.errorTaggedThrowable(ApptimizeInternal.logTag, strings[52] + methodName + strings[53] + attributeKey + strings[67], ex);
                // Catches RuntimeExceptions from baseline, from getMethod, from refreshTest and
                // from logging, and returns them instead of throwing.
                return ex;
            }
        } catch (Throwable undeclared) {
            // rethrow always throws the original Throwable; the throw keyword is only there so the
            // compiler accepts that this branch ends.
            throw rethrow(undeclared);
        }
    }

    /**
     * Looks up the boolean attribute for the given name and runs the test with it.
     *
     * @param test A subclass of ApptimizeTest with a baseline, among other methods.
     */
    public RuntimeException runNamedTest(String name, ApptimizeTest test) {
        // Stays null unless the lookup yields a CodeBlockBinding; runTest then uses the
        // strings[63] method name.
        CodeBlockBinding attribute = null;
        try {
            //Try to locate the attribute. If found, cast as a boolean attribute.
            Binding binding = experimentManager.getVariable(BuildFlags.composeKey(strings[33], null, name));
            if (binding == null) {
                Logger.debugTagged(logTag, strings[31] + name + strings[28]);
                // When flowFlag is set, a missing binding is logged twice: once at debug level and
                // once with the same info message used for a wrong binding type.
                if (AppContext.flowFlag) {
                    Logger.infoTagged(logTag, strings[30] + name + strings[32]);
                }
            } else if (binding instanceof CodeBlockBinding) {
                attribute = (CodeBlockBinding) binding;
            } else {
                Logger.infoTagged(logTag, strings[30] + name + strings[32]);
            }
        } catch (Exception ex) {
            // If the lookup itself fails, baseline runs at once and runTest is skipped; a
            // RuntimeException from baseline is returned, not thrown.
            Logger.warningThrowable(logTag, strings[29], ex);
            try {
                test.baseline();
                return null;
            } catch (RuntimeException ex1) {
                return ex1;
            }
        }

        return runTest(test, attribute, name, experimentManager);
    }

    public void recordEvent(String key) {
        experimentManager.recordEvent(key);
    }

    public ExperimentManager getExperimentManager() {
        return experimentManager;
    }

    public CommandChannel getCommandChannel() {
        return commandChannel;
    }

    public void recordMetricValue(String key, double value) {
        experimentManager.recordMetricValue(key, value);
    }

    public void recordMetric(String key, double value) {
        experimentManager.recordMetric(key, value);
    }

    /**
     * Tracks an event.
     *
     * @param key        A name for the event.
     * @param properties A key/value description of the event.
     */
    public void recordEvent(String key, EventType type, Map<String, Object> properties) {
        // Copies the map so that later changes by the caller do not affect what was tracked; a
        // null map makes the HashMap constructor throw NullPointerException.
        Map<String, Object> trackedProperties = new HashMap<>(properties);
        experimentManager.trackEvent(key, type, trackedProperties);
    }

    /**
     * Looks up the binding for the given variable and returns its value, or the variable's
     * default value if there is no binding or the binding does not match the variable.
     */
    @SuppressWarnings("unchecked")
    public <T> T getVariable(ApptimizeVar<T> variable) {
        //Get the default value and key for a variable
        T defaultValue = VariableAccess.getDefaultValue(variable);
        // Returns the default value in four cases: no binding, a binding of the wrong type, a sub
        // key that differs from the binding's string value, or a sub key on a binding that is not
        // a StringAttribute. Only the last three also record Keys.ERROR through the event
        // reporter.
        String key = VariableAccess.getKey(variable);

        //The attribute that corresponds to the given key.
        Binding binding = experimentManager.getVariable(key);
        //If there is no such key, then return the default value.
        if (binding == null) {
            Logger.debugTagged(logTag,
                    strings[10] + BuildFlags.formatKey(key) + strings[1]);
            return defaultValue;
        }
        //If the binding type of the given attribute does not match the given variable type,
        //then return the default value.
        if (!binding.getType().equals(VariableAccess.getType(variable))) {
            Logger.errorTagged(logTag,
                    strings[0] + BuildFlags.formatKey(key) + strings[5] + binding.getType() +
                            strings[7]);
            engine.getEventReporter().recordKey(Keys.ERROR);
            return defaultValue;
        }

        String hashedSubKey = VariableAccess.getSubKey(variable);
        // The sub key check applies only when the variable has one; a string binding must then
        // hold exactly that value.
        if (hashedSubKey != null) {
            if (binding instanceof StringAttribute) {
                String testSubKeyValue = ((StringAttribute) binding).getStringValue();
                if (!hashedSubKey.equals(testSubKeyValue)) {
                    Logger.errorTagged(logTag, strings[8] + BuildFlags.formatKey(key)
                                    + strings[3] + testSubKeyValue + strings[2]);
                    engine.getEventReporter().recordKey(Keys.ERROR);
                    return defaultValue;
                }
            } else {
                Logger.errorTagged(logTag,
                        strings[9] + BuildFlags.formatKey(key) + strings[11]);
                engine.getEventReporter().recordKey(Keys.ERROR);
                return defaultValue;
            }
        }

        // Reached only after every check passes, so bindings that fail a check never refresh their
        // test.
        experimentManager.refreshTest(key);

        //If a variation has not selected this variable, use the default.
        T result;
        // A default binding yields the variable's own default, except when flowFlag is set, in
        // which case the binding's value is used.
        if (binding.isDefault()) {
            result = defaultValue;
            if (AppContext.flowFlag) {
                result = (T) binding.getValue();
            }
        } else {
            result = (T) binding.getValue();
        }

        // Logs the value actually returned, whether it came from the binding or from the default.
        Logger.infoTagged(logTag, strings[6] + BuildFlags.formatKey(key) + strings[4] + result +
                "");

        return result;
    }

    /**
     * Sets the user attributes in the ExperimentManager and then tells the command channel, if any.
     */
    public void applyAttributes(Map<String, Object> attributes) {
        // Sets attributes on the manager before calling sendKeys, so the channel sees the new
        // state; a null channel skips the send.
        experimentManager.setUserAttributes(attributes);
        CommandChannel commandChannel = getCommandChannel();
        if (commandChannel != null) {
            commandChannel.sendKeys();
        }
    }

    public void setAttribute(AttributeType attributeType, String key, Object value) {
        experimentManager.setAttribute(attributeType, key, value);
        CommandChannel commandChannel = getCommandChannel();
        if (commandChannel != null) {
            commandChannel.sendKeys();
        }
    }

    public void setAttributes(AttributeType attributeType, Map<String, Object> attributes) {
        experimentManager.setAttributes(attributeType, attributes);
        CommandChannel commandChannel = getCommandChannel();
        if (commandChannel != null) {
            commandChannel.sendKeys();
        }
    }

    public void clearAttributes(AttributeType attributeType) {
        // Clearing is carried out through syncAttribute on the manager, followed by the same
        // sendKeys notification as the setters.
        experimentManager.syncAttribute(attributeType);
        CommandChannel commandChannel = getCommandChannel();
        if (commandChannel != null) {
            commandChannel.sendKeys();
        }
    }

    public RunConfig getPipeline() {
        return engine.getConfig();
    }

    public Map<String, Object> getAttributes(AttributeType attributeType) {
        return experimentManager.getAttributesFor(attributeType);
    }

    public Object getAttribute(String key) {
        // Shorthand for getAttributeFor with AttributeType.USER.
        return getAttributeFor(AttributeType.USER, key);
    }

    public Object getAttributeFor(AttributeType attributeType, String key) {
        return experimentManager.getAttribute(attributeType, key);
    }

    public Map<String, ApptimizeTestInfo> getTestInfos() {
        return experimentManager.getTestInfos();
    }

    public Map<Long, Map<String, Object>> getExperimentData() {
        return experimentManager.getEnrollmentData();
    }

    public void setUserId(String userId) {
        // Logs strings[12] in place of a null id. The id is saved through ApptimizeUtils with the
        // context before the manager is updated, so a null id is passed on to both.
        ConsoleLog.log(strings[13] + (userId == null ? strings[12] : userId));
        ApptimizeUtils.saveUserId(context, userId);
        experimentManager.setCustomerUserId(userId);
    }

    public String getCustomerUserId() {
        return experimentManager.getCustomerUserId();
    }

    public String getAppKey() {
        return experimentManager.getAppKey();
    }

    public void addExperimentRunListener(Apptimize.OnExperimentRunListener listener) {
        experimentManager.setExperimentRunListener(listener);
    }

    public void addTestRunListener(Apptimize.OnTestRunListener listener) {
        experimentManager.setTestRunListener(listener);
    }

    public void addEnrollmentListener(Apptimize.OnTestEnrollmentChangedListener listener) {
        experimentManager.setEnrollmentListener(listener);
    }

    public void addExperimentsProcessedListener(Apptimize.OnExperimentsProcessedListener listener) {
        // Only the experiments-processed listener has a matching remove method here; the other
        // three listener methods call setters on the manager.
        experimentManager.addExperimentsProcessedListener(listener);
    }

    public void removeExperimentsProcessedListener(Apptimize.OnExperimentsProcessedListener listener) {
        experimentManager.removeExperimentsProcessedListener(listener);
    }

    //Go through all the properties held. Every key must be known and have a value; values are trimmed in place.
    public static void sanitizeProperties(Properties properties) {
        // Checks every property name, defaults included, and throws InvalidPropertyException
        // naming the first one that is not in allowedKeys or has no String value. Each accepted
        // value is trimmed and written back, so "  abc " becomes "abc". When flowFlag is set, only
        // the first name is processed.
        try {
            boolean flag = AppContext.flowFlag;
            for (Enumeration<?> propertyEnumeration = properties.propertyNames();
                 propertyEnumeration.hasMoreElements(); ) {
                //The key retrieved from Enumeration.
                String propertyName = (String) propertyEnumeration.nextElement();
                // getProperty returns null when the stored value is not a String, and that case is
                // rejected below just like an unknown key.
                String originalValue = properties.getProperty(propertyName);
                //Throw if the key isn't known or has no value.
                try {
                    if (originalValue == null || !allowedKeys.contains(propertyName)) {
                        throw new InvalidPropertyException(strings[38] + propertyName);
                    }
                } catch (RuntimeException ex) {
                    throw ex;
                }
                properties.setProperty(propertyName, originalValue.trim());
                if (flag) {
                    break;
                }
            }
        } catch (RuntimeException ex) {
            throw ex;
        }
    }

    /*
     Gives the property value if a valid one is found. Otherwise, null is returned.
      */

    public static String getEnvironmentName(Properties properties) {
        // When the key at strings[26] is present, the value read under strings[27] is returned as
        // it stands; otherwise the property at strings[25] is resolved through environmentAliases,
        // giving null when it is absent.
        if (properties.containsKey(strings[26])) {
            return properties.getProperty(strings[27]);
        }
        return lookupProperty(properties, strings[25], environmentAliases);
    }

    public static String getSdkMode(Properties properties) {
        // Same pattern as getEnvironmentName with its own keys and sdkModeAliases; an unknown
        // alias value makes it throw InvalidPropertyException.
        if (properties.containsKey(strings[22])) {
            return properties.getProperty(strings[24]);
        }
        return lookupProperty(properties, strings[23], sdkModeAliases);
    }

    public static String getLogLevel(Properties properties) {
        // Same pattern again, using logLevelAliases.
        if (properties.containsKey(strings[36])) {
            return properties.getProperty(strings[34]);
        }
        return lookupProperty(properties, strings[35], logLevelAliases);
    }

    //Finds value of primaryProperty if it exists and maps it through the aliases. Returns null if not found. Throws if alias value is invalid
    private static String lookupProperty(Properties properties, String primaryProperty, Map<String, String> aliasMap) {
        try {
            // For example, with aliases {a to x, b to y}, a property value of a returns x and a
            // value of c throws InvalidPropertyException naming both the property and the value;
            // an absent property returns null.
            if (properties.containsKey(primaryProperty)) {
                String aliasKey = properties.getProperty(primaryProperty);
                try {
                    if (!aliasMap.containsKey(aliasKey)) {
                        throw new InvalidPropertyException(strings[21] + primaryProperty + strings[20] + aliasKey);
                    }
                } catch (RuntimeException ex) {
                    throw ex;
                }
                return aliasMap.get(aliasKey);
            }
            return null;
        } catch (Throwable undeclared) {
            // Passes the exception on unchanged; the catch only lets checked and unchecked
            // throwables share one exit.
            throw rethrow(undeclared);
        }
    }

    public static Long getPollingInterval(Properties properties) {
        try {
            try {
                // No interval is returned while getSdkMode gives null, even if an interval is set;
                // an invalid SDK mode alias raises InvalidPropertyException here.
                if (getSdkMode(properties) == null) {
                    return null;
                }
            } catch (NumberFormatException e) {
                throw e;
            }
            //Get string value corresponding to the polling interval.
            String interval = properties.getProperty(strings[18]);
            if (interval != null) {
                try {
                    //Convert the interval to a long. Also, make sure it is no lower than the minimum.
                    Long rate = Long.parseLong(interval);
                    if (rate == null) {
                        return null;
                    } else if (rate < 3000L) {
                        rate = 3000L;
                        Logger.warningTagged(logTag,
                                strings[16]);
                    }
                    return rate;
                } catch (NumberFormatException e) {
                    throw new InvalidPropertyException(strings[17]);
                }
            }
            return null;
        } catch (Throwable e) {
            throw rethrow(e);
        }
    }

    public static Long getFlushInterval(Properties properties) {
        try {
            try {
                // Same rules as getPollingInterval, including the 3000 floor, but reading the key
                // at strings[71] and logging strings[72] and strings[73].
                if (getSdkMode(properties) == null) {
                    return null;
                }
            } catch (NumberFormatException e) {
                throw e;
            }
            //Get string value corresponding to the flush interval.
            String interval = properties.getProperty(strings[71]);
            if (interval != null) {
                try {
                    //Convert the interval to a long. Also, make sure it is no lower than the minimum.
                    Long rate = Long.parseLong(interval);
                    if (rate == null) {
                        return null;
                    } else if (rate < 3000L) {
                        rate = 3000L;
                        Logger.warningTagged(logTag,
                                strings[73]);
                    }
                    return rate;
                } catch (NumberFormatException e) {
                    throw new InvalidPropertyException(strings[72]);
                }
            }
            return null;
        } catch (Throwable e) {
            throw rethrow(e);
        }
    }

    public static Boolean getOptionalFlag(Properties properties) {
        String mode = properties.getProperty(strings[37]);
        // Boolean.valueOf gives true only for "true" in any letter case; a missing property gives
        // null, so callers can tell an unset flag from false.
        return mode != null ? Boolean.valueOf(mode) : null;
    }

    public static String getUrl(Properties properties) {
        return properties.getProperty(strings[14]);
    }

    public static boolean getEnabledFlag(Properties properties) {
        String connect = properties.getProperty(strings[15]);
        // Unlike getOptionalFlag, a missing value counts as false.
        return connect != null ? Boolean.valueOf(connect) : false;
    }

    public static boolean isTestMode(Properties properties) {
        String testMode = properties.getProperty(strings[19]);
        return testMode != null ? Boolean.valueOf(testMode) : false;
    }

    public void initialize() {
        // Uses the environments, context and engine stored at construction.
        startServices(primaryEnvironment, secondaryEnvironment, context, engine);
    }

    /**
     * Starts both environment tasks first, then initialises the shared KeyValueStore with the
     * context, removes stale config cache files and trims the image cache; the calls run in this
     * order, and a failure in one stops the rest.
     */
    public static void startServices(SdkEnvironment primaryEnvironment, SdkEnvironment secondaryEnvironment, Context context, AppContext engine) {
        //Start all the tasks associated with the given environments.
        startTasks(primaryEnvironment, secondaryEnvironment);

        KeyValueStore kvs = KeyValueStore.getInstance();
        kvs.init(context);

        ConfigCache.cleanStaleFiles(context, engine);

        CommonUtils.trimImageCache(ImageDownloader.getCache(context));
    }

    //Runs the tasks associated with two SdkEnvironments, allowing disk writes.
    public static void startTasks(SdkEnvironment primaryEnvironment, SdkEnvironment secondaryEnvironment) {
        // allowThreadDiskWrites relaxes the thread policy and returns the previous one, which the
        // finally block restores even if a start call throws; if the primary start throws, the
        // secondary task is not started.
        StrictMode.ThreadPolicy threadPolicy = StrictMode.allowThreadDiskWrites();
        try {
            primaryEnvironment.getTask().start();
            secondaryEnvironment.getTask().start();
        } finally {
            StrictMode.setThreadPolicy(threadPolicy);
        }
    }

    public Context getContext() {
        return context;
    }

    public String getAppId() {
        return appId;
    }

    public ApptimizeOptions getOptions() {
        return options;
    }

    public Properties getProperties() {
        return properties;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public RuntimeException runTestWithArgs(ApptimizeTest test, String attributeKey, String methodName) {
        // A CodeBlockBinding built for the caller's method name makes runTest try that method, and
        // because the attribute is non-null, runTest also refreshes the test.
        CodeBlockBinding attribute = new CodeBlockBinding(attributeKey, methodName, false, null, null);
        return runTest(test, attribute, attributeKey, experimentManager);
    }

    //Strings shorter than two characters get their first character masked.
    private static char[] decodeChars(String value) {
        // Changes only one-character arrays, whose single character is XORed with 0x57; arrays of
        // any other length are returned untouched. The loop body runs once, because every length
        // other than one returns at once and a length of one fails the loop condition.
        char[] chars = value.toCharArray();
        int length;
        do {
            length = chars.length;
            if (length != 1) {
                return chars;
            }
        } while (length == 0);
        // For example, 'a' (0x61) becomes 0x36; decodeString then XORs index 0 with 13, giving
        // 0x3B.
        chars[0] ^= 0x57;
        return chars;
    }

    //Masks every character with a key that repeats every five positions.
    private static String decodeString(char[] chars) {
        // Works on the array in place, so the caller's array is changed.
        int length = chars.length;
        int index = 0;
        while (index < length) {
            int key;
            // The key repeats every five positions: for example, index 7 gives 7 % 5 = 2 and key
            // 102. Because XOR undoes itself, applying the same keys twice restores the input.
            switch (index % 5) {
                case 0:
                    key = 13;
                    break;
                case 1:
                    key = 109;
                    break;
                case 2:
                    key = 102;
                    break;
                case 3:
                    key = 26;
                    break;
                default:
                    key = 87;
                    break;
            }
            chars[index] = (char) (chars[index] ^ key);
            index++;
        }
        // intern returns the shared canonical instance, so equal results are the same String
        // object.
        return new String(chars).intern();
    }

    /**
     * Infers T as RuntimeException at each call site, so a checked Throwable can be thrown without
     * being declared; the cast is erased at run time, so the original object is thrown unchanged.
     * The method never returns normally, and its return type only lets callers write throw
     * rethrow(e).
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown)
            throws T {
        throw (T) thrown;
    }
}
