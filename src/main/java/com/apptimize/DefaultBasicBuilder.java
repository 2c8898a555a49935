package com.apptimize;

public class DefaultBasicBuilder extends BasicBuilder<DefaultBasicBuilder> {
    /**
     * @param context context in which to carry out this request
     */
    protected DefaultBasicBuilder(SdkContext context) {
        super(context);
    }

    @Override
    public DefaultBasicBuilder self() {
        return this;
    }
}
