/*
 * Reports a fetch for a URL as either a loaded set of strings or a failure.
 */
package com.apptimize;

import java.util.Set;

interface FetchCallback {
    void onLoaded(String url, Set<String> set);

    void onFailed(String url);
}
