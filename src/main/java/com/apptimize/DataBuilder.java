/*
 * Concrete DataValueBuilder whose self() returns this, so inherited setters chain as DataBuilder.
 */
package com.apptimize;

class DataBuilder extends DataValueBuilder<DataBuilder> {
    @Override
    protected DataBuilder self() {
        return this;
    }
    protected DataBuilder(SdkContext sdkContext) {
        super(sdkContext);
    }
}
