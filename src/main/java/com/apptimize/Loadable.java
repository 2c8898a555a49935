package com.apptimize;

// A step run on new experiment metadata before it is applied; calls done when finished
public interface Loadable {
    void load(ExperimentBase metadata, Callback3 done);

    void loadPreprocessed(ExperimentBase metadata, Callback3 done);
}
