/*
 * Every key, whatever it is, resolves to null.
 */
package com.apptimize;

// Keys missing from an entry resolve to no value
class ComparisonOptions implements ValueResolver {
    @Override
    public Object resolve(String key) {
        return null;
    }
}
