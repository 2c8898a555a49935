/*
 * Runs the owner's named test and leaves the RuntimeException it returns in the shared reference
 * for whoever waits on it.
 */
package com.apptimize;

import java.util.concurrent.atomic.AtomicReference;

final class TestErrorTask extends SdkTask {
    final TestErrorResolver owner;
    final AtomicReference<RuntimeException> result;

    TestErrorTask(TestErrorResolver owner, AtomicReference<RuntimeException> result) {
        this.owner = owner;
        this.result = result;
    }

    // Before the start no variant is bound: the baseline runs
    @Override
    public void run() {
        ApptimizeInternal sdk = Apptimize.instance;
        // With no SDK instance, the test runs through the static runTest, with null passed for the
        // arguments that instance would supply.
        result.set(sdk != null ? sdk.runNamedTest(owner.testName, owner.test)
                : ApptimizeInternal.runTest(owner.test, null, owner.testName, null));
    }
}
