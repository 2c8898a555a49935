/*
 * The trailing dot also skips subpackages, while a package that merely starts with the same
 * letters is still mirrored.
 */
package com.apptimize;

import android.app.Activity;

final class ActivityFilter {
    // Activities of the SDK's own package are not mirrored.
    static boolean isEnabled(Activity activity) {
        return !activity.getClass().getName().startsWith(ActivityFilter.class.getPackage().getName() + ".");
    }
}
