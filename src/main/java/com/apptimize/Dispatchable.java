/*
 * Something that ActivityListener instances can be added to.
 */
package com.apptimize;

public interface Dispatchable {

    void addListener(ActivityListener listener);
}
