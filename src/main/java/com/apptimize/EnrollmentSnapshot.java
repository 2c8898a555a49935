/*
 * Holds a read-only picture of experiment enrollment: the configuration state, bindings by name,
 * experiment ids, enrolled test ids, active keys and pending payloads. The constructor copies each
 * collection and wraps it unmodifiable. dispatchUnenrollments compares an old and a new snapshot
 * and tells a listener which old enrollments ended, with a reason, and which new ones to announce.
 * It turns ids into TestDefinition objects through getExperimentsByIds and gets active names
 * through getActiveVariantKeys. Both go through getExperimentConfig and give empty results when
 * the config's metadata is not an ExperimentSpec.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class EnrollmentSnapshot {
    public static final String logTag = EnrollmentSnapshot.class.getSimpleName();
    private final ExperimentState config;
    private final Map<String, Binding> experimentsByName;
    private final Map<String, Binding> variantsByName;
    private final Map<String, Long> experimentIds;
    private final List<PayloadBundle> pendingActions;

    private final Set<Long> enrolledIds;
    private final Set<String> activeKeys;

    private static final String[] logMessages = {
            decode(""),
            decode("")
    };

    // Strings are stored with a repeating five-value XOR mask and unmasked on class load.
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int index = 0; index < chars.length; index++) {
            int mask;
            switch (index % 5) {
                case 0:
                    mask = 51;
                    break;
                case 1:
                    mask = 1;
                    break;
                case 2:
                    mask = 26;
                    break;
                case 3:
                    mask = 7;
                    break;
                default:
                    mask = 63;
                    break;
            }
            chars[index] = (char) (chars[index] ^ mask);
        }
        return new String(chars).intern();
    }

    /**
     * Returns the unmodifiable list built in the constructor, so callers cannot add or remove
     * actions; each call also writes a log message.
     */
    public List<PayloadBundle> getPendingActions() {
        FileLogger.logMessage(logMessages[1]);
        return this.pendingActions;
    }

    public EnrollmentSnapshot(ExperimentState matchConfig,
                              Map<String, Binding> experiments,
                              Map<String, Binding> variants,
                              Map<String, Long> expIds,
                              Set<Long> enrolled,
                              Set<String> active,
                              List<PayloadBundle> actions) {
        config = matchConfig;
        // Each collection is copied before wrapping, so later changes to the caller's maps, sets
        // or list do not show through the snapshot.
        experimentsByName = Collections.unmodifiableMap(new HashMap<String, Binding>(experiments));
        variantsByName = Collections.unmodifiableMap(new HashMap<String, Binding>(variants));
        experimentIds = Collections.unmodifiableMap(new HashMap<String, Long>(expIds));
        enrolledIds = Collections.unmodifiableSet(new HashSet<Long>(enrolled));
        activeKeys = Collections.unmodifiableSet(new HashSet<String>(active));
        pendingActions = Collections.unmodifiableList(new ArrayList<PayloadBundle>(actions));

        FileLogger.logList(logMessages[0], pendingActions);
        // Runs after the copies; a null collection argument already makes its HashMap, HashSet or
        // ArrayList copy constructor throw NullPointerException before this point.
        if (matchConfig == null || experiments == null || variants == null || expIds == null || enrolled == null || active == null) {
            throw new NullPointerException();
        }
    }

    // ACCESSSORS

    public ExperimentState getConfig() {
        return config;
    }

    public Map<String, Binding> getExperimentsByName() {
        // Already unmodifiable, so don't make another copy.
        return experimentsByName;
    }

    public Map<String, Binding> getVariantsByName() {
        // Already unmodifiable, so don't make another copy.
        return variantsByName;
    }

    public Set<String> getActiveKeys() {
        return activeKeys;
    }

    public Map<String, Long> getExperimentIds() {
        return experimentIds;
    }

    public Set<Long> getEnrolledIds() {
        return enrolledIds;
    }

    /**
     * A null listener makes this a no-op. A null snapshot counts as one with no enrollments and no
     * active keys, so with no old snapshot every new enrollment is announced. With no new snapshot
     * every old enrollment is reported as stopped.
     */
    public static void dispatchUnenrollments(
            EnrollmentSnapshot oldSnapshot,
            EnrollmentSnapshot newSnapshot,
            EnrollmentListener listener) {

        if (listener == null) {
            return;
        }

        // Working copies; the snapshot's own sets are read-only.
        final Set<Long> oldEnrolledIds = new HashSet<Long>();
        final Set<Long> newEnrolledIds = new HashSet<Long>();
        if (oldSnapshot != null) {
            oldEnrolledIds.addAll(oldSnapshot.getEnrolledIds());
        }
        final Set<Long> unenrollGroupIds = new HashSet<Long>();
        // Group ids of every test still present in the new configuration.
        Set<Long> winnerUnenrollmentGroupIds = new HashSet<Long>();
        if (newSnapshot != null) {
            newEnrolledIds.addAll(newSnapshot.getEnrolledIds());
            ExperimentSpec newConfig = newSnapshot.getExperimentConfig();
            if (newConfig != null) {
                for (TestDefinition child : newConfig.collectTestDefinitions()) {
                    winnerUnenrollmentGroupIds.add(child.getGroupId());
                }
            }
        }

        List<TestDefinition> oldIdEnrollments;
        if (oldSnapshot != null) {
            oldIdEnrollments = oldSnapshot.getExperimentsByIds(oldEnrolledIds);
        } else {
            oldIdEnrollments = new ArrayList<TestDefinition>();
        }
        Set<String> newActiveIds;
        if (newSnapshot != null) {
            newActiveIds = newSnapshot.getActiveVariantKeys();
        } else {
            newActiveIds = new HashSet<String>();
        }
        List<TestDefinition> newIdEnrollments;
        if (newSnapshot != null) {
            newIdEnrollments = newSnapshot.getExperimentsByIds(newEnrolledIds);
        } else {
            newIdEnrollments = new ArrayList<TestDefinition>();
        }

        Set<Long> removed = new HashSet<Long>(oldEnrolledIds);
        removed.removeAll(newEnrolledIds);
        // Groups that have at least one test enrolled in the new snapshot.
        for (TestDefinition newEnrollment : newIdEnrollments) {
            unenrollGroupIds.add(newEnrollment.getGroupId());
        }

        Set<Long> variantChangedGroupIds = new HashSet<Long>();
        // Each old enrollment gets at most one callback, checked in this order: its name is an
        // active key in the new snapshot (winner selected); its group is gone from the new config
        // (stopped); its group still has a new enrollment but its own test id is not enrolled
        // (variant changed); its test is still enrolled (no callback); otherwise OTHER. Example:
        // old test 5 in group 2, new test 6 in group 2, neither active, gives VARIANT_CHANGED.
        for (TestDefinition oldEnrollment : oldIdEnrollments) {
            if (newActiveIds.contains(oldEnrollment.getName())) {
                listener.onUnenrolled(oldEnrollment, Apptimize.UnenrollmentReason.EXPERIMENT_WINNER_SELECTED);
            } else if (!winnerUnenrollmentGroupIds.contains(oldEnrollment.getGroupId())) {
                listener.onUnenrolled(oldEnrollment, Apptimize.UnenrollmentReason.EXPERIMENT_STOPPED);
            } else if (unenrollGroupIds.contains(oldEnrollment.getGroupId())) {
                if (!newEnrolledIds.contains(oldEnrollment.getTestId())) {
                    listener.onUnenrolled(oldEnrollment, Apptimize.UnenrollmentReason.VARIANT_CHANGED);
                    // Recording the group lets the second loop announce the replacement enrollment
                    // in that group.
                    variantChangedGroupIds.add(oldEnrollment.getGroupId());
                }
            } else {
                listener.onUnenrolled(oldEnrollment, Apptimize.UnenrollmentReason.OTHER);
            }
        }
        // Groups that had any old enrollment, whatever callback it received.
        Set<Long> grpIds = new HashSet<Long>();
        for (TestDefinition oldEnrollment : oldIdEnrollments) {
            grpIds.add(oldEnrollment.getGroupId());
        }

        // A new enrollment is skipped only when its group had an old enrollment and that group did
        // not change variant. In the example, test 6 is announced because group 2 is in
        // variantChangedGroupIds.
        for (TestDefinition newEnrollment : newIdEnrollments) {
            if (grpIds.contains(newEnrollment.getGroupId()) && !variantChangedGroupIds.contains(newEnrollment.getGroupId())) {
                continue;
            }

            listener.onEnrolled(newEnrollment);
        }
    }

    /**
     * Returns null when there is no config state or when its metadata is not an ExperimentSpec;
     * instanceof is also false for null metadata.
     */
    public ExperimentSpec getExperimentConfig() {
        ExperimentState currentConfig = getConfig();
        if (currentConfig == null) {
            return null;
        }

        ExperimentBase ruleBase = currentConfig.getMetadata();
        if (!(ruleBase instanceof ExperimentSpec)) {
            return null;
        }
        return (ExperimentSpec) ruleBase;
    }

    /**
     * Ids with no matching definition are dropped silently, and the result follows the set's
     * iteration order.
     */
    public List<TestDefinition> getExperimentsByIds(Set<Long> testIds) {

        List<TestDefinition> definitions = new ArrayList<TestDefinition>();
        if (testIds == null) {
            return definitions;
        }

        ExperimentSpec ex = getExperimentConfig();
        if (ex == null) {
            return definitions;
        }

        for (Long id : testIds) {
            TestDefinition definition = ex.findTestDefinition(id);
            if (definition != null) {
                definitions.add(definition);
            }
        }
        return definitions;
    }

    /**
     * Collects the names of the config's conditions that have at least one binding equal to a
     * value in variantsByName. The break stops at the first match because the name is already
     * added. The match uses Binding.equals through contains.
     */
    public Set<String> getActiveVariantKeys() {
        Set<String> activeVariantKeys = new HashSet<String>();
        ExperimentSpec ex = getExperimentConfig();
        if (ex == null) {
            return activeVariantKeys;
        }

        Collection<Binding> variants = getVariantsByName().values();

        for (TapEvent event : ex.getConditions()) {
            if (event.getBindings() != null) {
                for (Binding attribute : event.getBindings()) {
                    if (variants.contains(attribute)) {
                        activeVariantKeys.add(event.getName());
                        break;
                    }
                }
            }
        }
        return activeVariantKeys;
    }

}
