/*
 * Holds the arguments of one experiment run and passes them unchanged to the manager's
 * runExperiment when executed.
 */
package com.apptimize;

class FetchConfigTask extends SdkTask {

    final ExperimentManager manager;
    final ExperimentSpec metaData;
    final String urlHash;
    final String etag;
    final boolean force;

    FetchConfigTask(ExperimentManager manager,
                    ExperimentSpec metaData,
                    String urlHash,
                    String etag,
                    boolean force) {
        this.manager = manager;
        this.metaData = metaData;
        this.urlHash = urlHash;
        this.etag = etag;
        this.force = force;
    }

    @Override
    public void run() {
        // The hash, etag and force flag go through as given; this task adds no checks of its own.
        manager.runExperiment(metaData, urlHash, etag, force);
    }
}
