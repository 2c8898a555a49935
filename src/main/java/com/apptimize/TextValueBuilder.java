package com.apptimize;

abstract public class TextValueBuilder<T extends TextValueBuilder<T>> extends AbstractBuilder<T, LabelledValue> {
    public TextValueBuilder(SdkContext sdkContext) {
        super(sdkContext);
    }
    public T setLabel2(String label2) {
        this.label2 = label2;
        return self();
    }
    protected String label2;
    @Override
    public LabelledValue build() {
        return new LabelledValue(this);
    }
}
