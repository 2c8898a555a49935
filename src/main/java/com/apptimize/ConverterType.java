/*
 * Type descriptors are plain values: scalars carry a class and an empty field map, while
 * ConverterTypeBuilder makes JSONObject types whose map gives each named field its own descriptor.
 */
package com.apptimize;

import java.util.Collections;
import java.util.Map;

// Describes to the editor the JSON type of a property value: a scalar, an object of named fields or an array.
public class ConverterType<T> {

    public static final ConverterType<Boolean> BOOLEAN = new ConverterType<Boolean>(Boolean.class);
    public static final ConverterType<String> STRING = new ConverterType<String>(String.class);
    /**
     * The aliases here and at INT are the same instances as STRING and INTEGER, so identity
     * comparisons treat them as one type.
     */
    public static final ConverterType<String> CHAR_SEQUENCE = STRING;
    /**
     * Declared as Number so INTEGER and LONG share one generic type, while valueClass still tells
     * Integer from Long.
     */
    public static final ConverterType<Number> INTEGER = new ConverterType<Number>(Integer.class);
    public static final ConverterType<Number> INT = INTEGER;
    public static final ConverterType<Number> LONG = new ConverterType<Number>(Long.class);

    final Class<?> valueClass;
    final Map<String, ConverterType<?>> fields;

    ConverterType(Class<?> valueClass) {
        this(valueClass, Collections.<String, ConverterType<?>>emptyMap());
    }

    ConverterType(Class<?> valueClass, Map<String, ConverterType<?>> fields) {
        this.valueClass = valueClass;
        this.fields = fields;
    }
}
