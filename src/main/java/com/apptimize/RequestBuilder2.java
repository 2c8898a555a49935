package com.apptimize;

class RequestBuilder2 extends TimeWindowBuilder<RequestBuilder2> {
    protected RequestBuilder2(SdkContext sdkContext) {
        super(sdkContext);
    }
    @Override
    protected RequestBuilder2 self() {
        return this;
    }
}
