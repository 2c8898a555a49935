package com.apptimize;

/**
 * Runs the given task immediately in both phases.
 */
public class TaskDispatcherImpl implements Loadable {

    @Override
    public void dispatchBefore(RuleBase task, Callback3 runnable)
    {
        runnable.run();
    }

    @Override
    public void dispatchAfter(RuleBase task, Callback3 runnable)
    {
        runnable.run();
    }
}
