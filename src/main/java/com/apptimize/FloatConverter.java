package com.apptimize;

public class FloatConverter implements Converter<Number, Float>
{
    @Override
    public Float toFloat(final Number n) {
        return n.floatValue();
    }
    
    @Override
    public Number toNumber(final Float n) {
        return n;
    }
    
    @Override
    public Class<Number> getNumberClass() {
        return Number.class;
    }
    
    @Override
    public Class<Float> getFloatClass() {
        return Float.class;
    }
}
