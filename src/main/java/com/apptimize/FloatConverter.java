/*
 * Converts between a JSON Number and a Float: deserializing narrows any Number with floatValue,
 * and serializing returns the Float itself, since a Float is a Number.
 */
package com.apptimize;

public class FloatConverter implements Converter<Number, Float>
{
    @Override
    public Float deserialize(final Number n) {
        // A Long or Double input can lose precision when narrowed to float.
        return n.floatValue();
    }
    
    @Override
    public Number serialize(final Float n) {
        return n;
    }
    
    @Override
    public Class<Number> getJsonType() {
        return Number.class;
    }
    
    @Override
    public Class<Float> getValueType() {
        return Float.class;
    }
}
