/*
 * Implementations must run done for processing to go on, as RemoteConfigSource does at once.
 */
package com.apptimize;

// A step run on new experiment metadata before it is applied; calls done when finished
public interface Loadable {
    void load(ExperimentBase metadata, SdkTask done);

    void loadPreprocessed(ExperimentBase metadata, SdkTask done);
}
