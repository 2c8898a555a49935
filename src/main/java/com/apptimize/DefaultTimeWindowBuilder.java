/*
 * Concrete TimeWindowBuilder; self() returns this so inherited chained calls keep this exact type.
 */
package com.apptimize;

class DefaultTimeWindowBuilder extends TimeWindowBuilder<DefaultTimeWindowBuilder> {
    protected DefaultTimeWindowBuilder(SdkContext sdkContext) {
        super(sdkContext);
    }
    @Override
    protected DefaultTimeWindowBuilder self() {
        return this;
    }
}
