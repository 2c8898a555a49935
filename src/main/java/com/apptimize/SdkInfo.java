package com.apptimize;

final class SdkInfo {
    static final String TAG = SdkInfo.class.getSimpleName();

    // No drawable properties are offered yet: their names are not known.
    static void register(BindingRegistry registry, android.content.res.Resources resources, ImageCache images) {
    }
}
