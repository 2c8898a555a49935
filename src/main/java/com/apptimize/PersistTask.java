/*
 * Persists through the given persister only when the app context reports ready; otherwise the run
 * does nothing and this task does not retry.
 */
package com.apptimize;

final class PersistTask extends SdkTask {

    final AppContext env;
    final Persister persister;

    PersistTask(final AppContext env, final Persister persister) {
        this.env = env;
        this.persister = persister;
    }

    @Override
    public void run() {
        if (env.isReady()) {
            persister.persist();
        }
    }
}
