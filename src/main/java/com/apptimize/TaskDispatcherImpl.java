package com.apptimize;

/**
 * Runs the given task immediately in both phases.
 */
public class TaskDispatcherImpl implements Loadable {

    @Override
    public void load(ExperimentBase task, Callback3 runnable)
    {
        runnable.run();
    }

    @Override
    public void loadPreprocessed(ExperimentBase task, Callback3 runnable)
    {
        runnable.run();
    }
}
