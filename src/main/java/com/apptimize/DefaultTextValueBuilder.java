package com.apptimize;

class DefaultTextValueBuilder extends TextValueBuilder<DefaultTextValueBuilder> {
    /**
     * @param context context in which to carry out this request
     */
    protected DefaultTextValueBuilder(SdkContext context) {
        super(context);
    }

    @Override
    protected DefaultTextValueBuilder self() {
        return this;
    }
}
