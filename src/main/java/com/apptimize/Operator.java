/*
 * fromString scans values() in order and never returns null, falling back to UNRECOGNIZED;
 * toString gives the wire name back, so printing an operator prints that name.
 */
package com.apptimize;

// Condition operators; each constant carries its wire name
enum Operator {
    EQUALS(""),
    NOT_EQUALS(""),
    MATCHES_REGEX(""),
    NOT_MATCHES_REGEX(""),
    GREATER_THAN(""),
    GREATER_THAN_OR_EQUAL(""),
    LESS_THAN(""),
    LESS_THAN_OR_EQUAL(""),
    IS_TRUE(""),
    ANY_MAP_MATCHES(""),
    IN_LIST(""),
    NOT_IN_LIST(""),
    INTERSECTS(""),
    AND(""),
    OR(""),
    NOT(""),
    CANNOT_EVALUATE(""),
    CAN_EVALUATE(""),
    IS_NULL(""),
    IS_NOT_NULL(""),
    IS_SET(""),
    IS_NOT_SET(""),
    IS_OPERATOR(""),
    IS_NOT_OPERATOR(""),
    UNRECOGNIZED("");

    private final String wireName;

    Operator(String wireName) {
        this.wireName = wireName;
    }

    static Operator fromString(String name) {
        for (Operator operator : values()) {
            // UNRECOGNIZED and constants with an empty wire name are never matched, a null name
            // matches nothing, and the first constant with an equal name wins.
            if (operator != UNRECOGNIZED && !operator.wireName.isEmpty() && operator.wireName.equals(name)) {
                return operator;
            }
        }
        return UNRECOGNIZED;
    }

    @Override
    public String toString() {
        return wireName;
    }
}
