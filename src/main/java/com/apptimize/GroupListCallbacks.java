/*
 * Marker interface with no methods; GroupListStore keeps the instance it is given in its
 * constructor.
 */
package com.apptimize;

public interface GroupListCallbacks {
}
