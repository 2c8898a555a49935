package com.apptimize;

class DefaultPlainBuilder extends PlainBuilder<DefaultPlainBuilder> {
    /**
     * @param context context in which to carry out this request
     */
    protected DefaultPlainBuilder(SdkContext context) {
        super(context);
    }

    @Override
    protected DefaultPlainBuilder self() {
        return this;
    }
}
