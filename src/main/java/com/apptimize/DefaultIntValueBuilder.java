package com.apptimize;

class DefaultIntValueBuilder extends IntValueBuilder<DefaultIntValueBuilder> {
    /**
     * @param context context in which to carry out this request
     */
    protected DefaultIntValueBuilder(SdkContext context) {
        super(context);
    }

    @Override
    protected DefaultIntValueBuilder self() {
        return this;
    }
}
