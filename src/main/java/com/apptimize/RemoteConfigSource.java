/*
 * Both entry points call done.run synchronously on the calling thread, before returning, without
 * reading the metadata.
 */
package com.apptimize;

// A pre-processor that has nothing to load for the remote configuration: it goes straight on
class RemoteConfigSource implements Loadable {
    final RemoteConfig config;

    RemoteConfigSource(RemoteConfig config) {
        this.config = config;
    }

    @Override
    public void load(ExperimentBase metadata, SdkTask done) {
        done.run();
    }

    @Override
    public void loadPreprocessed(ExperimentBase metadata, SdkTask done) {
        done.run();
    }
}
