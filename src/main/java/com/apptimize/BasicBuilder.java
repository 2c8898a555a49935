package com.apptimize;

public abstract class BasicBuilder<T extends BasicBuilder<T>> extends AbstractBuilder<T, BasicRequest> {
    /**
     * @param context context in which to carry out this request
     */
    public BasicBuilder(SdkContext context) {
        super(context);
    }

    @Override
    public BasicRequest build() {
        return new BasicRequest(this);
    }
}
