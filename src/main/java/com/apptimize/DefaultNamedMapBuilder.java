/*
 * Concrete NamedMapBuilder; self() returns this so inherited chained calls keep this exact type.
 */
package com.apptimize;

class DefaultNamedMapBuilder extends NamedMapBuilder<DefaultNamedMapBuilder> {
    protected DefaultNamedMapBuilder(SdkContext sdkContext) {
        super(sdkContext);
    }
    @Override
    protected DefaultNamedMapBuilder self() {
        return this;
    }
}
