/*
 * Receives the outcome of fetching a set of strings and reports it to the callback of the job's
 * parent, always together with the parent's url. A successful result is logged at debug level with
 * the url and set contents, then passed on through onLoaded. Errors and cancellations both end in
 * onFailed and differ only in log level. onStart only logs. Log text comes from a string table
 * that the static initializer builds when the class loads.
 */
package com.apptimize;

import java.net.HttpURLConnection;
import java.util.Set;

class SetResponseListener implements Callback<Set<String>> {
    /**
     * Source of the url and callback that every notification uses. It is read through job.parent
     * on each call, so it must be set before any callback fires.
     */
    final FetchJob job;

    SetResponseListener(FetchJob job) {
        this.job = job;
    }

    @Override
    public void onSuccess(Set<String> set, HttpURLConnection urlConnection) {
        Logger.infoTagged(GroupListStore.TAG, strings[5]);
        // set.toString() is called directly, so a null set would throw before onLoaded is reached.
        Logger.debugTagged(GroupListStore.TAG, strings[4] + job.parent.url + strings[3] + set.toString());
        job.parent.callback.onLoaded(job.parent.url, set);
    }

    @Override
    public void onError() {
        Logger.infoTagged(GroupListStore.TAG, strings[2]);
        job.parent.callback.onFailed(job.parent.url);
    }

    @Override
    public void onCancel() {
        // A cancellation is logged at error level but reported to the callback exactly like an
        // error.
        Logger.errorTagged(GroupListStore.TAG, strings[1]);
        job.parent.callback.onFailed(job.parent.url);
    }

    @Override
    public void onStart() {
        Logger.info(GroupListStore.TAG, strings[0]);
    }

    private static final String[] strings;

    // Decodes the XOR-obfuscated string table
    static {
        // Six slots are filled in order: state -1 writes slot 0, states 0 to 3 write slots 1 to 4,
        // and state 4 writes slot 5 and publishes the array.
        String[] decoded = new String[6];
        int index = 0;
        String buffer = "";
        int state = -1;
        outer:
        while (true) {
            char[] data = buffer.toCharArray();
            int length = data.length;
            int x = 0;
            boolean xorNext = length == 1;
            while (true) {
                if (xorNext) {
                    int i = x;
                    while (true) {
                        data[i] = (char) (data[i] ^ key(x));
                        x++;
                        if (length != 0) {
                            break;
                        }
                        i = length;
                    }
                    xorNext = false;
                    continue;
                }
                if (length <= x) {
                    String result = new String(data).intern();
                    switch (state) {
                        case 0:
                            decoded[index] = result;
                            index = 2;
                            buffer = "";
                            state = 1;
                            continue outer;
                        case 1:
                            decoded[index] = result;
                            index = 3;
                            buffer = "";
                            state = 2;
                            continue outer;
                        case 2:
                            decoded[index] = result;
                            index = 4;
                            buffer = "";
                            state = 3;
                            continue outer;
                        case 3:
                            decoded[index] = result;
                            index = 5;
                            buffer = "";
                            state = 4;
                            continue outer;
                        case 4:
                            decoded[index] = result;
                            strings = decoded;
                            break outer;
                        default:
                            decoded[index] = result;
                            index = 1;
                            buffer = "";
                            state = 0;
                            continue outer;
                    }
                }
                xorNext = true;
            }
        }
    }

    /**
     * Returns the key value for character position i, cycling through the five entries by i modulo
     * 5.
     */
    private static int key(int i) {
        int[] keys = new int[]{ 0x50, 0x09, 0x33, 0x55, 0x53 };
        return keys[i % keys.length];
    }
}
