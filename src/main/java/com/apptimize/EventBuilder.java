/*
 * Turns a Dependency into Variant values chosen by its concrete source type, wraps them in a
 * TestDefinition and an EventRecord, and files the results into maps the caller supplies. putEvent
 * keys whole records by the dependency timestamp, while putAttribute keeps only a first variation
 * that is a Binding, keyed by its key, and notes the timestamp in lastUpdated. collectAttributes
 * walks the rules of a VersionedRuleSet and builds a key-to-Binding map for rule names in the
 * active set. A null source value yields no record, and an unrecognised dependency type throws
 * IllegalArgumentException.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Builds event records and attribute bindings from dependency values.
 */
public class EventBuilder {

    /**
     * Unmasked once at class load by decode and then read by fixed index.
     */
    private static final String[] strings;

    static {
        String[] encoded = {"", ""};
        strings = new String[encoded.length];
        for (int i = 0; i < encoded.length; i++) {
            strings[i] = decode(encoded[i]);
        }
    }

    /**
     * Reverses the XOR masking of an embedded string.
     */
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            // The key cycles with the character position modulo 5, so positions 0 and 5 share a
            // key; XOR with the same key again restores the input.
            switch (i % 5) {
                case 0:
                    key = 102;
                    break;
                case 1:
                    key = 69;
                    break;
                case 2:
                    key = 60;
                    break;
                case 3:
                    key = 106;
                    break;
                default:
                    key = 76;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        // Interning returns the pooled canonical instance of the result.
        return new String(chars).intern();
    }

    public static void putEvent(EventSpec event, Map<Long,EventRecord> records)
    {
        long time = event.dependency.getTimestamp();
        EventRecord record = buildEvent(event);
        if (record == null)
            return;
        // An event with a timestamp already present replaces the earlier record.
        records.put(time,record);
    }

    public static void putAttribute(EventSpec event, Map<String,Binding> attributes, Map<String,Long> lastUpdated)
    {
        long time = event.dependency.getTimestamp();
        EventRecord record = buildEvent(event);
        // An empty variation list, as from a ListSource with no payloads, leaves both maps
        // untouched.
        if (record == null || record.test.getVariations().isEmpty())
            return;
        // Only the first variation is considered; later ones from a ListSource are dropped here.
        Variant first = record.test.getVariations().get(0);
        if (first instanceof Binding) {
            Binding binding = (Binding) first;
            attributes.put(binding.getKey(), binding);
            // Both maps are written under the same key, so each key in attributes has its
            // timestamp in lastUpdated.
            lastUpdated.put(binding.getKey(), time);
        }
    }

    public static EventRecord buildEvent(EventSpec event) {

        // Null from buildTest means createValues found no value, and it is passed on as null.
        TestDefinition test = buildTest(event.dependency, event.name);
        if (test == null)
            return null;
        return new EventRecord(test, event.attributes);
    }

    /**
     * Builds a test definition holding the values derived from the given
     * dependency, or null if no values can be derived.
     */
    private static TestDefinition buildTest(Dependency dependency, String name)
    {
        long timestamp = dependency.getTimestamp();
        // The label joins a decoded string with the timestamp digits, so timestamp 1700
        // contributes "1700".
        String label = strings[0] + String.valueOf(timestamp);
        List<Variant> values = createValues(dependency, name);
        if (values == null)
            return null;
        return new TestDefinition(
                AnyConditions.defaults, AllConditions.empty, timestamp, null, name, null,
                label, values, null, 1,
                1);
    }

    /**
     * Only string, integer and double sources return null, when their value is null; a code-block
     * value is wrapped without a null check, and a list source yields one ContainerBinding per
     * payload of each entry, in order, possibly none.
     */
    public static List<Variant> createValues(Dependency dependency, String name)
    {
        if (dependency instanceof CodeBlockSource) {
            CodeBlockSource source = (CodeBlockSource)dependency;
            return Collections.<Variant>singletonList(
                    new CodeBlockBinding(name, source.getValue(), false,
                        AnyConditions.defaults, AllConditions.empty));
        } else if (dependency instanceof StringSource) {
            StringSource source = (StringSource)dependency;
            String val = source.getValue();
            if (val == null)
                return null;
            return Collections.<Variant>singletonList(
                    new StringAttribute(name, val, false, AnyConditions.defaults, AllConditions.empty));
        } else if (dependency instanceof IntegerSource) {
            IntegerSource source = (IntegerSource)dependency;
            Integer val = source.getValue();
            if (val == null)
                return null;
            return Collections.<Variant>singletonList(
                    new IntegerAttribute(name, val, false, AnyConditions.defaults, AllConditions.empty));
        } else if (dependency instanceof DoubleSource) {
            DoubleSource source = (DoubleSource)dependency;
            Double val = source.getValue();
            if (val == null)
                return null;
            return Collections.<Variant>singletonList(
                    new DoubleAttribute(name, val, false, AnyConditions.defaults, AllConditions.empty));
        } else if (dependency instanceof ListSource)
        {
            ListSource source = (ListSource) dependency;
            List<Variant> result = new ArrayList<Variant>();
            for (ConfigEntry entry : source.getValue()) {
                for (PayloadBundle payload : entry.config.payloads) {
                    result.add(new ContainerBinding(payload, AnyConditions.defaults, AllConditions.empty));
                }
            }
            return result;
        } else {
            // Any other Dependency type is rejected.
            throw new IllegalArgumentException(strings[1]);
        }
    }

    public static Map<String,Binding> collectAttributes(ExperimentState state, Set<String> activeAttrs) {
        Map<String,Binding> lookup = new HashMap<String,Binding>();

        // A null metadata also fails instanceof, so it gives an empty map.
        if (!(state.getMetadata() instanceof VersionedRuleSet)) {
            return lookup;
        }

        VersionedRuleSet ruleSet = (VersionedRuleSet)state.getMetadata();
        for (AttributeRef rule : ruleSet.getRules())
        {
            // Only look at rules named in the active set
            if (!activeAttrs.contains(rule.getName())) {
                continue;
            }

            // Attempt to extract dependency attributes for this value.
            Dependency dependency = rule.getDependency();
            if (dependency == null) {
                continue;
            }

            // Generate variation for the attribute
            List<Variant> values = EventBuilder.createValues(dependency, rule.getName());
            if (values == null || values.isEmpty()) {
                continue;
            }
            // Only the first variation of a rule counts, and it must be a Binding to be kept.
            Variant variation = values.get(0);
            if (variation == null || !(variation instanceof Binding)) {
                continue;
            }
            Binding binding = (Binding) variation;
            // Rules producing the same key overwrite each other, so the last one in rule order
            // wins.
            lookup.put(binding.getKey(), binding);
        }
        return lookup;
    }
}
