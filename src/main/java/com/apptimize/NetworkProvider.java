/*
 * An empty marker interface with no methods.
 */
package com.apptimize;

public interface NetworkProvider {
}
