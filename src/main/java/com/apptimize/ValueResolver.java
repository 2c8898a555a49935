/*
 * Maps a string key to a value; implementations decide what an unknown key yields.
 */
package com.apptimize;

public interface ValueResolver {
    Object resolve(String key);
}
