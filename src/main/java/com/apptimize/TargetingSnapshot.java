/*
 * Holds the inputs of targeting evaluation as one value: custom attributes, app-set user
 * attributes, device user properties, feature flags, the variant list, groups, the configuration
 * and a snapshot id. The with methods return a new snapshot with one field replaced and the rest
 * shared, and no field is ever reassigned. lookup, isProperty and getVariables all give user
 * attributes precedence over user properties for the same key.
 */
package com.apptimize;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

// Snapshot of everything targeting conditions are evaluated against
public class TargetingSnapshot {
    private final CustomAttributes customAttributes;
    private final Map<String, Object> userAttributes;
    private final Map<String, Object> userProperties;
    private final Map<String, Boolean> featureFlags;
    private final List<Map<String, Object>> variantList;
    private final Map<String, Set<String>> groups;
    private final ConfigDocument configuration;
    private final int snapshotId;

    public TargetingSnapshot(CustomAttributes customAttributes, Map<String, Object> userAttributes,
                          Map<String, Object> userProperties, Map<String, Boolean> featureFlags,
                          List<Map<String, Object>> variantList, Map<String, Set<String>> groups,
                          ConfigDocument configuration, int snapshotId) {
        // The maps and the list are kept as given, not copied, so changes the caller makes show
        // through.
        this.customAttributes = customAttributes;
        this.userAttributes = userAttributes;
        this.userProperties = userProperties;
        this.featureFlags = featureFlags;
        this.variantList = variantList;
        this.groups = groups;
        this.configuration = configuration;
        this.snapshotId = snapshotId;
    }

    public CustomAttributes getCustomAttributes() {
        return customAttributes;
    }

    public Map<String, Boolean> getFeatureFlags() {
        return featureFlags;
    }

    public List<Map<String, Object>> getVariantList() {
        return variantList;
    }

    public Map<String, Set<String>> getGroups() {
        return groups;
    }

    public ConfigDocument getConfiguration() {
        return configuration;
    }

    TargetingSnapshot withFeatureFlags(Map<String, Boolean> flags) {
        return new TargetingSnapshot(customAttributes, userAttributes, userProperties, flags, variantList, groups,
                configuration, snapshotId);
    }

    TargetingSnapshot withGroups(Map<String, Set<String>> groups) {
        return new TargetingSnapshot(customAttributes, userAttributes, userProperties, featureFlags, variantList, groups,
                configuration, snapshotId);
    }

    TargetingSnapshot withSnapshotId(int snapshotId) {
        return new TargetingSnapshot(customAttributes, userAttributes, userProperties, featureFlags, variantList, groups,
                configuration, snapshotId);
    }

    // Values that fill the placeholders of group-list URLs: device properties, overridden by user attributes
    public Map<String, Object> getVariables() {
        // Builds a fresh map, so callers may change it; running putAll after the copy is what lets
        // user attributes win.
        Map<String, Object> variables = new HashMap<>(userProperties);
        variables.putAll(userAttributes);
        return variables;
    }

    // The metadata snapshot the URLs are asked for
    public int getSnapshotId() {
        return snapshotId;
    }

    Object lookup(String key) {
        // Uses containsKey rather than a null check, so an attribute stored with a null value
        // still hides the property. With attributes {os: a} and properties {os: b, model: m}, os
        // gives a and model gives m.
        return userAttributes.containsKey(key) ? userAttributes.get(key) : userProperties.get(key);
    }

    // Device properties (not set by the app) are dotted versions
    boolean isProperty(String key) {
        // With the same maps, model counts as a property and os does not, because the attribute
        // hides it.
        return !userAttributes.containsKey(key) && userProperties.containsKey(key);
    }
}
