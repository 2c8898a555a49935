package com.apptimize;

import java.util.HashMap;

// The identifying values of a code block or variable as a value map
class CodeBlockDescriptor extends HashMap<String, Object> {
    CodeBlockDescriptor(String key, Class<?> declaringClass, Class<?> variableType, Integer line) {
        put("", key);
        put("", declaringClass.getName());
        if (variableType != null) {
            put("", variableType.getName());
        }
        if (line != null) {
            put("", line.longValue()); // as JsonUtils.unwrap reads a number back
        }
    }
}
