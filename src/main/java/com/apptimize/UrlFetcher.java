/*
 * Both load paths fetch and then run done, whether or not anything was fetched. Each fetched list
 * goes into the store as it arrives, and the store is saved after every change.
 */
package com.apptimize;

import java.util.Set;

// Fetches the group lists an experiment's conditions need into its GroupListStore
class UrlFetcher implements Loadable, FetchCallback {
    private final GroupListStore store;

    UrlFetcher(GroupListStore store) {
        this.store = store;
    }

    @Override
    public void load(ExperimentBase metadata, SdkTask done) {
        fetch(metadata, false);
        done.run();
    }

    @Override
    public void loadPreprocessed(ExperimentBase metadata, SdkTask done) {
        fetch(metadata, true);
        done.run();
    }

    // Keeps only the lists the metadata needs and fetches them (only the missing ones if asked)
    private void fetch(ExperimentBase metadata, boolean onlyMissing) {
        final DataSource source;
        // The data source is read under the store's monitor; the fetching that follows runs
        // without that lock.
        synchronized (store) {
            source = store.dataSource;
        }
        // Other metadata types, or a store without a data source, fetch nothing.
        if (!(metadata instanceof ExperimentSpec) || source == null) {
            return;
        }
        final Set<String> urls;
        try {
            urls = GroupListStore.collectUrls((ExperimentSpec) metadata, source.getData());
        } catch (ValidationException e) {
            // Metadata that fails validation leaves the store untouched.
            return;
        }
        // Lists the metadata no longer needs are dropped, and the store is saved, before any fetch
        // starts.
        GroupListStore.applyRetainedKeys(store, urls);
        store.save();
        for (String url : urls) {
            if (!onlyMissing || !store.getGroupLists().containsKey(url)) {
                // The task's run is called here directly rather than handed to an executor.
                new FetchUrlTask(this, url, this).run();
            }
        }
    }

    @Override
    public void onLoaded(String url, Set<String> set) {
        store.putGroupList(url, set);
        store.save();
    }

    @Override
    public void onFailed(String url) {
    }
}
