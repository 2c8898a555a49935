/*
 * Anything that can hand out the current targeting snapshot.
 */
package com.apptimize;

public interface DataSource {
    TargetingSnapshot getData();
}
