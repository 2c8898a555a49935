package com.apptimize;

public abstract class NameBuilder<T extends NameBuilder<T>> extends AbstractBuilder<T, NameRequest> {
    String name;

    /**
     * @param context context in which to carry out this request
     */
    public NameBuilder(SdkContext context) {
        super(context);
    }

    public T setName(String name) {
        this.name = name;
        return this.self();
    }

    @Override
    public NameRequest build() {
        return new NameRequest(this);
    }
}
