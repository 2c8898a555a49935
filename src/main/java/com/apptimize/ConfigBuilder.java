package com.apptimize;

public abstract class ConfigBuilder<T extends ConfigBuilder<T>> extends AbstractBuilder<T, ConfigRequest> {
    /**
     * @param context context in which to carry out this request
     */
    public ConfigBuilder(SdkContext context) {
        super(context);
    }

    @Override
    public ConfigRequest build() {
        return new ConfigRequest(this);
    }
}
