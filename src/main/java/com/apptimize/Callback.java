/*
 * Callbacks for one HTTP request. Only onSuccess and onStart must be implemented; the other
 * outcomes do nothing by default.
 */
package com.apptimize;

import java.net.HttpURLConnection;

// Outcome of an HTTP request whose body was read as T
interface Callback<T> {
    void onSuccess(T result, HttpURLConnection connection);

    void onStart();

    default void onError() {
    }

    default void onCancel() {
    }

    default void onFailure() {
    }

    default void onComplete() {
    }
}
