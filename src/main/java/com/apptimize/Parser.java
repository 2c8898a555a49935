package com.apptimize;

public interface Parser<T> {
    public abstract T parse(String source);
}
