package com.apptimize;

import android.os.Looper;

import java.util.concurrent.CountDownLatch;

/**
 * A thread that runs a {@link Looper} and hands it out once it is prepared.
 */
class LooperThread extends Thread {

    private CountDownLatch latch = new CountDownLatch(1);
    private Looper looper;

    final SyncSession syncSession;

    LooperThread(SyncSession syncSession) {
        this.syncSession = syncSession;
    }

    public Looper awaitLooper() {
        try {
            latch.await();
        } catch (InterruptedException e) {
            return null;
        }
        return looper;
    }

    @Override
    public void run() {
        Looper.prepare();
        this.looper = Looper.myLooper();
        latch.countDown();
        Looper.loop();
    }

}
