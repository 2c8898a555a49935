package com.apptimize;

class ConfigBuilder2 extends NamedMapBuilder<ConfigBuilder2> {
    protected ConfigBuilder2(SdkContext sdkContext) {
        super(sdkContext);
    }
    @Override
    protected ConfigBuilder2 self() {
        return this;
    }
}
