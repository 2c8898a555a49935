/*
 * Decides which SamplingState a device id runs in and keeps it in a static field that the query
 * methods read. updateSampling must run first. It loads a previously stored state from a file,
 * parses the id as a UUID, and then either reuses the stored state or derives one by comparing a
 * hash of the UUID with each state's fraction. Which path it takes depends on whether the
 * Enableable reports enabled and active. Until an update runs, the static initializer leaves both
 * state fields at NONE.
 */
package com.apptimize;

import android.content.Context;

import java.io.File;
import java.util.UUID;

public class SamplingManager {
    private static final String[] STRINGS = new String[5];
    private static final String LOG_TAG = SamplingManager.class.getSimpleName();
    /**
     * Current state read by getStateValue, isEnabled, isPending and isSampled; it is reset to
     * DEFAULT at the start of each update.
     */
    private static SamplingState state;
    /**
     * State read from the file by loadCachedState, or NONE when nothing usable was stored;
     * isInSample treats a match with it as in sample.
     */
    private static SamplingState cachedState;

    public static void updateSampling(final Context context, final String id, final Enableable enableable) {
        // Set before the UUID parse so an unparseable id ends with DEFAULT rather than the
        // previous state; the cached state is still loaded first.
        SamplingManager.state = SamplingState.DEFAULT;
        loadCachedState(context);
        UUID uuid;
        try {
            uuid = UUID.fromString(id);
        }
        catch (Exception ex) {
            // This early return also skips the debug log at the end.
            return;
        }
        // When enabled, a stored state wins; with none stored, the result is ENABLED if active and
        // DEFAULT otherwise, with no hashing.
        if (enableable.isEnabled()) {
            if (SamplingManager.cachedState == SamplingState.NONE) {
                if (enableable.isActive()) {
                    SamplingManager.state = SamplingState.ENABLED;
                }
                else {
                    SamplingManager.state = SamplingState.DEFAULT;
                }
            }
            else {
                SamplingManager.state = SamplingManager.cachedState;
            }
        }
        else if (SamplingManager.cachedState == SamplingState.NONE) {
            if (enableable.isActive()) {
                if (isInSample(uuid, SamplingState.ENABLED)) {
                    SamplingManager.state = SamplingState.ENABLED;
                }
                else {
                    SamplingManager.state = SamplingState.EXCLUDED;
                }
                if (SamplingManager.state == SamplingState.ENABLED && isInSample(uuid, SamplingState.SAMPLED)) {
                    SamplingManager.state = SamplingState.SAMPLED;
                }
            }
            else if (isInSample(uuid, SamplingState.PENDING)) {
                SamplingManager.state = SamplingState.PENDING;
            }
            else if (isInSample(uuid, SamplingState.SAMPLED)) {
                SamplingManager.state = SamplingState.SAMPLED;
            }
        }
        else {
            // Not enabled but a state was stored, so that state is reused unchanged.
            SamplingManager.state = SamplingManager.cachedState;
        }
        Logger.debugSilent(SamplingManager.LOG_TAG, SamplingManager.STRINGS[0] + SamplingManager.state.getValue());
    }
    
    public static int getStateValue() {
        return SamplingManager.state.getValue();
    }
    
    public static boolean isEnabled() {
        // SAMPLED also counts as enabled here, so isSampled returning true implies isEnabled
        // returns true.
        return SamplingManager.state == SamplingState.ENABLED || SamplingManager.state == SamplingState.SAMPLED;
    }
    
    public static boolean isPending() {
        return SamplingManager.state == SamplingState.PENDING;
    }
    
    public static boolean isSampled() {
        return SamplingManager.state == SamplingState.SAMPLED;
    }
    
    // Maps the low 28 bits of the UUID onto [0, 1] and compares the result with the state's fraction.
    private static boolean isInSample(final UUID uuid, final SamplingState state) {
        // A stored state equal to the one asked about counts as a match without hashing.
        if (SamplingManager.cachedState == state) {
            return true;
        }
        // The mask keeps 28 bits (0 to 268435455), so the ratio lies in [0, 1]; for example, low
        // bits 0x8000000 give just over 0.5, which is in sample only for a fraction above that.
        return (double)(uuid.getLeastSignificantBits() & 0xFFFFFFFL) / 268435455.0 < state.getFraction();
    }
    
    private static void loadCachedState(final Context context) {
        // Reset first so that a missing file, a bad number or an unmatched value all leave NONE.
        SamplingManager.cachedState = SamplingState.NONE;
        // storedValue defaults to NONE's value, so when nothing is read the search below looks for
        // NONE.
        long storedValue = SamplingManager.cachedState.getValue();
        // The path is built from two table strings; a null result skips both parsing and the final
        // log.
        final String contents = CommonUtils.readFile(new File(SamplingManager.STRINGS[1], SamplingManager.STRINGS[3]));
        if (contents != null) {
            try {
                // On a parse failure the exception is logged with the contents, and storedValue
                // keeps NONE's value.
                storedValue = Long.parseLong(contents);
            }
            catch (Exception ex) {
                Logger.debugSilentThrowable(SamplingManager.LOG_TAG, SamplingManager.STRINGS[2] + contents, ex);
            }
        }
        final SamplingState[] values = SamplingState.values();
        // Linear search for the first state whose value equals storedValue; if none matches,
        // cachedState stays NONE.
        for (int length = values.length, i = 0; i < length; ++i) {
            final SamplingState candidate = values[i];
            if (candidate.getValue() == storedValue) {
                SamplingManager.cachedState = candidate;
                break;
            }
        }
        if (contents != null) {
            Logger.debugSilent(SamplingManager.LOG_TAG, SamplingManager.STRINGS[4] + SamplingManager.cachedState.getValue());
        }
    }
    
    // Decodes the string table.
    static {
        int i = -1;
        String s = "";
        decode:
        while (true) {
            final char[] charArray = s.toCharArray();
            for (int length = charArray.length, j = 0; j < length; ++j) {
                final char[] array = charArray;
                final int n = j;
                // Uses the same five-slot XOR as the other string tables, with this class's own
                // key values.
                array[n] ^= (char)((j % 5 != 0) ? ((j % 5 != 1) ? ((j % 5 != 2) ? ((j % 5 != 3) ? 106 : 63) : 15) : 31) : 59);
            }
            final String intern = new String(charArray).intern();
            switch (i) {
                default: {
                    SamplingManager.STRINGS[0] = intern;
                    s = "";
                    i = 0;
                    continue;
                }
                case 0: {
                    SamplingManager.STRINGS[1] = intern;
                    s = "";
                    i = 1;
                    continue;
                }
                case 1: {
                    SamplingManager.STRINGS[2] = intern;
                    s = "";
                    i = 2;
                    continue;
                }
                case 2: {
                    SamplingManager.STRINGS[3] = intern;
                    s = "";
                    i = 3;
                    continue;
                }
                case 3: {
                    SamplingManager.STRINGS[4] = intern;
                    // The last branch also sets both fields to NONE, so getStateValue works before
                    // any update instead of reading null.
                    SamplingManager.state = SamplingState.NONE;
                    SamplingManager.cachedState = SamplingState.NONE;
                    break decode;
                }
            }
        }
    }
}
