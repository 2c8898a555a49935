/*
 * A task that, when run, has its settings store save its values.
 */
package com.apptimize;

final class SaveTask extends SdkTask {
    private final SettingsStore store;

    SaveTask(SettingsStore store) {
        this.store = store;
    }

    @Override
    public void run() {
        store.saveValues();
    }
}
