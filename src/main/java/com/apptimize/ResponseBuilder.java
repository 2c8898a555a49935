/*
 * Concrete ConfigBuilder whose public self() returns this, so inherited chained setters yield a
 * ResponseBuilder.
 */
package com.apptimize;

public class ResponseBuilder extends ConfigBuilder<ResponseBuilder> {
    protected ResponseBuilder(SdkContext sdkContext) {
        super(sdkContext);
    }
    @Override
    public ResponseBuilder self() {
        return this;
    }
}
