/*
 * Concrete ItemsBuilder whose self() returns this, which closes the generic type so chained
 * setters return ItemsBuilderImpl.
 */
package com.apptimize;

class ItemsBuilderImpl extends ItemsBuilder<ItemsBuilderImpl> {
    protected ItemsBuilderImpl(SdkContext context) {
        super(context);
    }

    @Override
    protected ItemsBuilderImpl self() {
        return this;
    }
}
