/*
 * Tests the Logger's level filter, its debug mode, stack-trace cutting inside hooked calls,
 * forwarding to RemoteLogger, and the ConsoleLog's bounded entries. ShadowLog captures whatever
 * reaches android.util.Log. setUp clears it, and tearDown restores the log level, the debug flag,
 * the console output and any started SDK. These are process-wide statics, so without this they
 * would carry over into other tests.
 */
package com.apptimize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.util.Log;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class LoggingTest {

    @Before
    public void setUp() {
        ShadowLog.reset();
    }

    @After
    public void tearDown() {
        Logger.setLogLevel(ApptimizeOptions.LogLevel.VERBOSE);
        DebugConfig.enabled = false;
        ConsoleLog.output = null;
        StartedSdk.stop();
    }

    /**
     * Matches substrings over every captured entry, so a message counts as written if any entry
     * contains it.
     */
    private static boolean logged(String msg) {
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            if (item.msg.contains(msg)) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void writesAtOrAboveTheSetLevelAndDropsBelow() {
        Logger.setLogLevel(ApptimizeOptions.LogLevel.WARNING);
        Logger.infoTagged("T", "below");
        Logger.warningTagged("T", "at");
        Logger.errorTaggedThrowable("T", "above", new IllegalStateException());
        assertFalse(logged("below"));
        assertTrue(logged("at"));
        assertTrue(logged("above"));

        // untagged messages are written only in debug mode, which also ignores the level
        Logger.error("T", "untagged");
        // With debug mode off the untagged call writes nothing, even at error level, which is
        // above the WARNING threshold.
        assertFalse(logged("untagged"));
        DebugConfig.enabled = true;
        Logger.debug("T", "debugMode");
        assertTrue(logged("debugMode"));
        // In debug mode the entry keeps the given tag and is written at Log.DEBUG priority.
        assertEquals("T", ShadowLog.getLogs().get(ShadowLog.getLogs().size() - 1).tag);
        assertEquals(Log.DEBUG, ShadowLog.getLogs().get(ShadowLog.getLogs().size() - 1).type);
    }

    @Test
    public void cutsStackTracesInsideHookedCallsAndForwardsNonSilentLines() {
        // enter and exit bracket a hooked call, and the finally keeps the counter balanced if
        // logging throws.
        RuntimeHookManager.pendingCounts.enter();
        try {
            Logger.warningTaggedThrowable("T", "hooked", new RuntimeException(new IllegalStateException()));
        } finally {
            RuntimeHookManager.pendingCounts.exit();
        }
        Throwable t = ShadowLog.getLogs().get(ShadowLog.getLogs().size() - 1).throwable;
        // Both the throwable and its cause are cut down to a single stack frame.
        assertEquals(1, t.getStackTrace().length);
        assertEquals(1, t.getCause().getStackTrace().length);

        RemoteLogger.start();
        // The size is taken first because RemoteLogger may already hold lines from earlier
        // logging.
        int before = RemoteLogger.lines.size();
        Logger.errorTagged("T", "forwarded");
        Logger.errorTaggedSilent("T", "kept local");
        // Only the non-silent error adds a line; the silent variant stays local.
        assertEquals(before + 1, RemoteLogger.lines.size());
        assertTrue(RemoteLogger.lines.peekLast().contains("forwarded"));
    }

    @Test
    public void consoleKeepsTheLatestUnpinnedEntries() {
        // No output is set yet, so nothing is kept; the size check below shows this entry never
        // reached the console.
        ConsoleLog.log("dropped, no console open");
        ConsoleLog console = new ConsoleLog();
        ConsoleLog.output = console;
        int max = ConsoleLog.maxEntries;
        for (int i = 0; i <= max; i++) {
            ConsoleLog.print("line " + i);
        }
        assertEquals(max, console.entries.size());
        assertEquals("line 1", console.entries.values().iterator().next().message);

        // A pinned entry is not evicted, so one more log grows the console to max + 1.
        console.entries.values().iterator().next().pinCount = 1;
        ConsoleLog.log("one more");
        assertEquals(max + 1, console.entries.size());
    }

    // Test mode's property key is hidden: the test opens the console as the start does in test mode
    @Test
    public void consoleEntriesOfTheStartedSdkReachTheLog() {
        Apptimize.setup(RuntimeEnvironment.getApplication(), "key-123456");
        ConsoleLog.output = new ConsoleLog();
        Apptimize.setCustomerUserId("user-42");
        // The customer user id logged after the console opens reaches android.util.Log through the
        // console output.
        assertTrue(logged("user-42"));
    }
}
