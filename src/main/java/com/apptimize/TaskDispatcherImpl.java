package com.apptimize;

/**
 * Runs the given task immediately in both phases.
 */
public class TaskDispatcherImpl implements Loadable {

    @Override
    public void load(ExperimentBase task, SdkTask runnable)
    {
        runnable.run();
    }

    @Override
    public void loadPreprocessed(ExperimentBase task, SdkTask runnable)
    {
        runnable.run();
    }
}
