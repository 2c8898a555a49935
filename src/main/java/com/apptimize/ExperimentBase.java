/*
 * Abstract metadata contract: subclasses supply a JSON form, a snapshot id, entry strings and
 * payload bundles.
 */
package com.apptimize;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

// Experiment metadata of either format
public abstract class ExperimentBase {
    public abstract JSONObject toJson() throws JSONException;

    public abstract int getSnapshotId();

    public abstract List<String> getEntries();

    public abstract List<PayloadBundle> getPayloads();
}
