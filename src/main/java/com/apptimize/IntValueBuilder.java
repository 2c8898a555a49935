/*
 * Generic builder that holds one int and builds an IntValueHolder from itself; setIntValue returns
 * self() so calls chain on the concrete subtype.
 */
package com.apptimize;

abstract public class IntValueBuilder<T extends IntValueBuilder<T>> extends AbstractBuilder<T, IntValueHolder> {
    public IntValueBuilder(SdkContext sdkContext) {
        super(sdkContext);
    }
    public T setIntValue(int intValue) {
        this.intValue = intValue;
        return self();
    }
    protected int intValue;
    @Override
    public IntValueHolder build() {
        return new IntValueHolder(this);
    }
}
