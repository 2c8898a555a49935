/*
 * Answers DataSource requests by asking the wrapped ExperimentManager to build a new
 * TargetingSnapshot on each call.
 */
package com.apptimize;

public class DataSourceAdapter implements DataSource {
    final ExperimentManager manager;

    public DataSourceAdapter(final ExperimentManager experimentManager) {
        this.manager = experimentManager;
    }

    @Override
    public TargetingSnapshot getData() {
        return manager.buildSnapshot();
    }
}
