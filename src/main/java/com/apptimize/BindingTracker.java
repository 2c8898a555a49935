/*
 * Walks test definitions and variants in a visitor pass and fills maps, a set and a list that the
 * caller passes in and reads afterwards. accept(TestDefinition) stores an event record for each
 * test while the gate is open. accept(Variant) treats the current root as the owning test: it
 * registers Binding keys, warns about repeated or already-known keys, and collects
 * ContainerBinding configs. currentRoot and gate must be set before the walk, because both accept
 * methods dereference them.
 */
package com.apptimize;

import java.util.List;
import java.util.Map;
import java.util.Set;

class BindingTracker extends AcceptAllVisitor {
    private final Set<Long> enrolledIds;
    private final Map<Long, EventRecord> activeRecords;
    /**
     * Receives this pass's records keyed by test id; activeRecords is only read, as the prior
     * state.
     */
    private final Map<Long, EventRecord> updatedActiveRecords;
    private final Map<String, Binding> bindings;
    /**
     * Maps each binding key to its owning test id; a later binding with the same key overwrites
     * the earlier entry.
     */
    private final Map<String, Long> nameToId;
    private final List<PayloadBundle> collected;
    private final AppContext context;

    /**
     * Holds the test definition being visited; accept(Variant) does nothing while its value is
     * null.
     */
    IdentityTestDefinitionTransformer currentRoot;
    Gate gate;

    public BindingTracker(Map<Long, EventRecord> activeRecords,
                          Map<Long, EventRecord> updatedActiveRecords,
                          Set<Long> enrolledIds,
                          Map<String, Binding> bindings,
                          Map<String, Long> nameToId,
                          List<PayloadBundle> collected,
                          AppContext context) {
        this.activeRecords = activeRecords;
        this.updatedActiveRecords = updatedActiveRecords;
        this.enrolledIds = enrolledIds;
        this.bindings = bindings;
        this.nameToId = nameToId;
        this.collected = collected;
        this.context = context;
    }

    /**
     * Builds the record from the test's previous one when activeRecords has it, otherwise from
     * scratch, then marks the test enrolled; a repeated id leaves the set unchanged.
     */
    private void storeRecord(TestDefinition def) {
        EventRecord record;

        EventRecord existing = activeRecords.get(def.getTestId());
        if (existing != null) {
            record = EventRecord.update(def, existing);
            // With the debug flag set, the updated record is replaced by a freshly created one.
            if (RequestRecord.debug)
                record = EventRecord.create(def);
        } else {
            record = EventRecord.create(def);
        }

        updatedActiveRecords.put(def.getTestId(), record);
        enrolledIds.add(def.getTestId());
    }

    @Override
    public boolean accept(TestDefinition def) {
        // While the gate is closed the definition is not recorded, but returning true keeps the
        // walk going.
        if (gate.isOpen()) {
            storeRecord(def);
        }
        return true;
    }

    /**
     * Message fragments for trackBinding's log lines, each built once when the class loads.
     */
    private static final String[] strings = {
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode(""),
    };

    // XOR-decodes an obfuscated string literal
    private static String decode(String encoded) {
        // Each character is XORed with one of five keys chosen by its index mod 5, so the key
        // pattern repeats every five characters; the result is interned.
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 91;
                    break;
                case 1:
                    key = 25;
                    break;
                case 2:
                    key = 88;
                    break;
                case 3:
                    key = 1;
                    break;
                default:
                    key = 50;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

    /**
     * Only Binding and ContainerBinding elements are handled. A key already in bindings is logged
     * and counted under DUPLICATE_BINDING, then overwritten, so the last binding for a key wins.
     * EventReporter keeps one event per key, so repeated duplicates are reported once.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private void trackBinding(TestDefinition parent, Variant element) {
        boolean flag = RequestRecord.debug;
        if (element instanceof Binding) {
            Binding bnd = (Binding) element;
            String key = bnd.getKey();
            boolean checkKnownName = true;
            if (bindings.containsKey(key)) {
                if (bnd instanceof CodeBlockBinding) {
                    Logger.warningTagged(ConfigSyncManager.TAG, strings[3] + BuildFlags.formatKey(key));
                    if (flag)
                        Logger.warningTagged(ConfigSyncManager.TAG, strings[0] + BuildFlags.formatKey(key));
                } else {
                    Logger.warningTagged(ConfigSyncManager.TAG, strings[0] + BuildFlags.formatKey(key));
                }
                context.getEventReporter().recordKey(Keys.DUPLICATE_BINDING);
                // After a duplicate, the known-name check is skipped unless the debug flag is set.
                checkKnownName = flag;
            }
            // A key that is already mapped to a test id is only logged at info level; it is not
            // rejected.
            if (checkKnownName && nameToId.containsKey(key)) {
                if (bnd instanceof CodeBlockBinding) {
                    Logger.infoTagged(ConfigSyncManager.TAG, strings[5] + BuildFlags.formatKey(key) + strings[4]);
                    if (flag)
                        Logger.infoTagged(ConfigSyncManager.TAG, strings[2] + BuildFlags.formatKey(key) + strings[1]);
                } else {
                    Logger.infoTagged(ConfigSyncManager.TAG, strings[2] + BuildFlags.formatKey(key) + strings[1]);
                }
            }
            this.bindings.put(key, bnd);
            this.nameToId.put(key, parent.getTestId());
            // Outside debug mode a Binding returns here, so its config is collected below only in
            // debug mode.
            if (!flag)
                return;
        }
        if (element instanceof ContainerBinding) {
            collected.add(((ContainerBinding) element).getConfig());
        }
    }

    @Override
    public boolean accept(Variant element) {
        // Variants are tracked only while a root test is set and the gate is open; the root
        // supplies the test id stored in nameToId.
        if (currentRoot.getValue() != null && gate.isOpen()) {
            trackBinding(currentRoot.getValue(), element);
        }
        return super.accept(element);
    }
}
