/*
 * Concrete CountedItemsBuilder whose self() returns this, so inherited setters chain as
 * TrackingBuilder.
 */
package com.apptimize;

class TrackingBuilder extends CountedItemsBuilder<TrackingBuilder> {
    protected TrackingBuilder(SdkContext sdkContext) {
        super(sdkContext);
    }
    @Override
    protected TrackingBuilder self() {
        return this;
    }
}
