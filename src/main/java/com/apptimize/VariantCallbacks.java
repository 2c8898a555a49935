package com.apptimize;

public interface VariantCallbacks {
}
