/*
 * Describes a JSONArray converter type whose element field gives the type shared by every element;
 * an array of arrays nests two of these.
 */
package com.apptimize;

import org.json.JSONArray;

// The type of a JSON array whose elements all have one type.
public class ArrayConverterType extends ConverterType<JSONArray> {

    final ConverterType<?> element;

    public ArrayConverterType(ConverterType<?> element) {
        super(JSONArray.class);
        this.element = element;
    }
}
