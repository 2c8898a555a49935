/*
 * Holds a fetcher, a URL and a callback, and when run posts a FetchJob wrapping this task to the
 * dispatcher rather than fetching on the current thread.
 */
package com.apptimize;

class FetchUrlTask extends SdkTask {

    final UrlFetcher fetcher;
    final String url;
    final FetchCallback callback;

    FetchUrlTask(final UrlFetcher fetcher, final String url, final FetchCallback callback) {
        this.fetcher = fetcher;
        this.url = url;
        this.callback = callback;
    }

    @Override
    public void run() {
        Dispatcher.post(GroupListStore.TAG, new FetchJob(this), TASK_NAME);
    }

    private static final String TASK_NAME = "".intern();
}
