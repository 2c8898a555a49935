/*
 * Turns a source string into a value of type T, possibly throwing JSONException.
 */
package com.apptimize;

import org.json.JSONException;

public interface Parser<T> {
    public abstract T parse(String source) throws JSONException;
}
