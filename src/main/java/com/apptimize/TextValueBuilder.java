/*
 * Generic builder that holds one String and builds a LabelledValue from itself; setTextValue
 * stores the value as given, including null, and returns self() so calls chain.
 */
package com.apptimize;

abstract public class TextValueBuilder<T extends TextValueBuilder<T>> extends AbstractBuilder<T, LabelledValue> {
    public TextValueBuilder(SdkContext sdkContext) {
        super(sdkContext);
    }
    public T setTextValue(String textValue) {
        this.textValue = textValue;
        return self();
    }
    protected String textValue;
    @Override
    public LabelledValue build() {
        return new LabelledValue(this);
    }
}
