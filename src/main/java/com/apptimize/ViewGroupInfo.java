/*
 * Describes a view group by its current number of children, boxed as an Integer.
 */
package com.apptimize;

import android.view.ViewGroup;

final class ViewGroupInfo {
    static Object describe(ViewGroup group) {
        return group.getChildCount();
    }
}
