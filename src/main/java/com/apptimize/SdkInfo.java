package com.apptimize;

final class SdkInfo {
    static final String TAG = SdkInfo.class.getSimpleName();
}
