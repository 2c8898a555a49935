/*
 * The kinds of test, each carrying a type name that ParseName matches against.
 */
package com.apptimize;

public enum ApptimizeTestType {
    CODE_BLOCK(""),
    VISUAL(""),
    DYNAMIC_VARIABLES(""),
    FEATURE_FLAG("");

    private final String typeName;

    ApptimizeTestType(String typeName) {
        this.typeName = typeName;
    }

    /**
     * A linear search over the constants that skips any constant with an empty type name. A name
     * that matches no constant gives null, and so does a null name, because equals(null) is false.
     */
    public static ApptimizeTestType ParseName(String name) {
        for (ApptimizeTestType type : values()) {
            if (!type.typeName.isEmpty() && type.typeName.equals(name)) {
                return type;
            }
        }
        return null;
    }

    public String getTypeName() {
        return typeName;
    }
}
