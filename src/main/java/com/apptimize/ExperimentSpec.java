/*
 * Holds one parsed experiment definition and converts it between JSON and an immutable object
 * graph. fromJson validates the required fields (type must be 4, a non-empty name, a version, at
 * least one non-empty id). It delegates targeting, audience, variants, tap events, view overrides
 * and feature flags to their own fromJson methods, then passes everything to the private
 * constructor, which stores read-only copies. toJson writes the same data back and leaves out
 * empty optional lists. As a Node, the object is handed to visitors through accept and exposes its
 * nested rules through getChildren, which the search and collect methods use to gather test
 * definitions, payloads and targeted items.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ExperimentSpec extends ExperimentBase
    implements ConditionOwner, Node {
	
    /**
     * fromJson requires this to be 4, and toJson writes it back unchanged.
     */
    private final int type;
    private final String name;
    /**
     * Exposed through getSnapshotId.
     */
    private final int version;
    private final List<String> tags;
    /**
     * Never empty for instances built by fromJson; exposed through getEntries.
     */
    private final List<String> ids;
    /**
     * Source of getAnyConditions; it is built from the experiment's whole JSON object and writes
     * back into that same object.
     */
    private final AnyConditions targeting;
    /**
     * Source of getAllConditions; it is built from the same top-level JSON object as targeting.
     */
    private final AllConditions audience;
    private final List<RuleSet> variants;
    private final List<TapEvent> conditions;
    private final List<ViewOverride> overrides;
    private final List<FeatureFlag> featureFlags;
    /**
     * Holds JSON keys and validation messages. fromJson reads entries 0 to 12 and toJson reads
     * entries 13 to 21, so a key that is read and the matching key that is written sit at
     * different indexes.
     */
    private static final String[] STRINGS;

    // String table; each entry is XOR-decoded with a five-value rotating key
    static {
        String[] encoded = {"", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", ""};
        String[] decoded = new String[encoded.length];
        for (int n = 0; n < encoded.length; n++) {
            char[] chars = encoded[n].toCharArray();
            for (int i = 0; i < chars.length; i++) {
                int key;
                switch (i % 5) {
                    case 0:
                        key = 82;
                        break;
                    case 1:
                        key = 4;
                        break;
                    case 2:
                        key = 3;
                        break;
                    case 3:
                        key = 55;
                        break;
                    default:
                        key = 74;
                        break;
                }
                chars[i] = (char) (chars[i] ^ key);
            }
            // Interning makes each decoded entry the shared canonical String instance.
            decoded[n] = new String(chars).intern();
        }
        STRINGS = decoded;
    }

    /**
     * Leaves every field at null or -1. toJson, getChildren and the condition getters dereference
     * these fields, so they throw NullPointerException on an instance built this way.
     */
    public ExperimentSpec() {
        this.type = -1;
        this.name = null;
        this.version = -1;
        this.tags = null;
        this.ids = null;
        this.targeting = null;
        this.audience = null;
        this.variants = null;
        this.conditions = null;
        this.overrides = null;
        this.featureFlags = null;
    }

    /**
     * Each list is copied before it is wrapped read-only, so later changes to the caller's lists
     * are not seen and getters cannot be used to modify the experiment. Every list argument must
     * be non-null.
     */
    private ExperimentSpec(int type, String name, int version, List<String> tags, List<String> ids,
                           AnyConditions targeting, AllConditions audience, List<RuleSet> variants,
                           List<TapEvent> conditions, List<ViewOverride> overrides, List<FeatureFlag> featureFlags) {
        this.type = type;
        this.name = name;
        this.version = version;
        this.tags = Collections.unmodifiableList(new ArrayList<String>(tags));
        this.ids = Collections.unmodifiableList(new ArrayList<>(ids));
        this.targeting = targeting;
        this.audience = audience;
        this.variants = Collections.unmodifiableList(new ArrayList<RuleSet>(variants));
        this.conditions = Collections.unmodifiableList(new ArrayList<TapEvent>(conditions));
        this.overrides = Collections.unmodifiableList(new ArrayList<ViewOverride>(overrides));
        this.featureFlags = Collections.unmodifiableList(new ArrayList<FeatureFlag>(featureFlags));
    }

    /**
     * A missing required key makes the org.json getters throw JSONException. Semantic checks throw
     * ValidationException with a message taken from the string table.
     */
    public static ExperimentSpec fromJson(JSONObject json, AppContext ctx) throws JSONException {
        try {
            final boolean abort = LoopControl.abort;
            final int type = json.getInt(STRINGS[11]);
            // Only type 4 is accepted, and any other value is rejected before the rest of the
            // object is parsed.
            if (type != 4) {
                throw new ValidationException(STRINGS[3]);
            }

            final String name = json.getString(STRINGS[10]);
            if (name == null || "".equals(name)) {
                throw new ValidationException(STRINGS[5]);
            }

            // The version is required but is not range-checked.
            final int version = json.getInt(STRINGS[12]);

            final List<String> tags = new ArrayList<String>();
            // Tags are optional, and a missing array leaves the list empty. The array is looked up
            // again on every iteration.
            if (json.optJSONArray(STRINGS[4]) != null) {
                for (int i = 0; i != json.getJSONArray(STRINGS[4]).length(); ++i) {
                    tags.add(json.getJSONArray(STRINGS[4]).getString(i));
                    if (abort) {
                        Counters.count++;
                        break;
                    }
                }
            }

            final List<String> ids = new ArrayList<>();
            // Unlike tags, the id array is required, so getJSONArray throws when it is absent.
            final JSONArray jids = json.getJSONArray(STRINGS[6]);
            for (int j = 0; j != jids.length(); ++j) {
                final String id = jids.getString(j);
                if (id == null || "".equals(id)) {
                    throw new ValidationException(STRINGS[2]);
                }
                ids.add(id);
                if (abort) {
                    break;
                }
            }

            // An id array that is present but empty, such as [], is rejected here. A list like
            // ["a", ""] has already failed at the element check above.
            if (ids.size() == 0) {
                throw new ValidationException(STRINGS[9]);
            }

            // Both condition groups are handed the whole experiment object rather than a nested
            // one.
            final AnyConditions targeting = AnyConditions.fromJson(json, ctx);
            final AllConditions appliesTo = AllConditions.fromJson(json, ctx);

            final List<RuleSet> variants = new ArrayList<RuleSet>();
            // The remaining four lists are optional. Each absent array yields an empty list, and
            // each element is parsed by its own type's fromJson with the same context.
            final JSONArray jvariants = json.optJSONArray(STRINGS[7]);
            if (jvariants != null) {
                for (int i = 0; i != jvariants.length(); ++i) {
                    variants.add(RuleSet.fromJson(jvariants.getJSONObject(i), ctx));
                    if (abort) {
                        break;
                    }
                }
            }

            final List<TapEvent> conditions = new ArrayList<TapEvent>();
            final JSONArray jconds = json.optJSONArray(STRINGS[8]);
            if (jconds != null) {
                for (int i = 0; i != jconds.length(); ++i) {
                    conditions.add(TapEvent.fromJson(jconds.getJSONObject(i), ctx));
                    if (abort) {
                        break;
                    }
                }
            }

            final List<ViewOverride> overrides = new ArrayList<ViewOverride>();
            final JSONArray joverrides = json.optJSONArray(STRINGS[1]);
            if (joverrides != null) {
                for (int i = 0; i != joverrides.length(); ++i) {
                    overrides.add(ViewOverride.fromJson(joverrides.getJSONObject(i), ctx));
                    if (abort) {
                        break;
                    }
                }
            }

            final List<FeatureFlag> featureFlags = new ArrayList<FeatureFlag>();
            final JSONArray jflags = json.optJSONArray(STRINGS[0]);
            if (jflags != null) {
                for (int i = 0; i < jflags.length(); ++i) {
                    featureFlags.add(FeatureFlag.fromJson(jflags.getJSONObject(i), ctx));
                    if (abort) {
                        break;
                    }
                }
            }

            return new ExperimentSpec(type, name, version, tags, ids, targeting, appliesTo, variants,
                                      conditions, overrides, featureFlags);
        } catch (Throwable thrown) {
            // rethrow never returns; the throw keyword here only tells the compiler that this path
            // ends.
            throw rethrow(thrown);
        }
    }

    /**
     * Builds a fresh object on each call. Empty optional lists are left out, matching fromJson's
     * treatment of a missing array as an empty list.
     */
    @Override
    public JSONObject toJson() throws JSONException {
        final boolean abort = LoopControl.abort;
        final JSONObject json = new JSONObject();

        json.put(STRINGS[13], type);
        json.put(STRINGS[15], name);
        json.put(STRINGS[21], version);

        if (!this.tags.isEmpty()) {
            final JSONArray tags = new JSONArray();
            for (String tag : this.tags) {
                tags.put(tag);
                if (abort) {
                    break;
                }
            }
            json.put(STRINGS[17], tags);
        }

        // Ids are always written, because the id array is the one list fromJson does not treat as
        // optional.
        final JSONArray jids = new JSONArray();
        for (String id : this.ids) {
            jids.put(id);
            if (abort) {
                break;
            }
        }
        json.put(STRINGS[14], jids);

        // The condition groups add their own entries directly to this object.
        targeting.writeTo(json);
        audience.writeTo(json);

        if (!this.variants.isEmpty()) {
            final JSONArray jvariants = new JSONArray();
            for (RuleSet rule : this.variants) {
                jvariants.put(rule.toJson());
                if (abort) {
                    break;
                }
            }
            json.put(STRINGS[20], jvariants);
        }
        if (!this.conditions.isEmpty()) {
            final JSONArray jconds = new JSONArray();
            for (TapEvent cond : this.conditions) {
                jconds.put(cond.toJson());
                if (abort) {
                    break;
                }
            }
            json.put(STRINGS[19], jconds);
        }
        if (!this.overrides.isEmpty()) {
            final JSONArray joverrides = new JSONArray();
            for (ViewOverride override : this.overrides) {
                joverrides.put(override.toJson());
                if (abort) {
                    break;
                }
            }
            json.put(STRINGS[16], joverrides);
        }
        if (!this.featureFlags.isEmpty()) {
            final JSONArray jflags = new JSONArray();
            for (FeatureFlag flag : this.featureFlags) {
                jflags.put(flag.toJson());
                if (abort) {
                    break;
                }
            }
            json.put(STRINGS[18], jflags);
        }

        return json;
    }

    /**
     * The snapshot id is the experiment's version number.
     */
    @Override
    public int getSnapshotId() {
        return version;
    }

    @Override
    public List<String> getEntries() {
        return ids;
    }

    @Override
    public List<TriggerCondition> getAnyConditions() {
        return targeting.getConditions();
    }

    @Override
    public List<TriggerCondition> getAllConditions() {
        return audience.getConditions();
    }

    public List<FeatureFlag> getFeatureFlags() {
        return featureFlags;
    }

    public List<TapEvent> getConditions() {
        return conditions;
    }

    /**
     * The AtomicReference is a mutable holder that the finder can set while the tree is walked.
     * The method returns null if the finder never sets it.
     */
    public TestDefinition findTestDefinition(final long id) {
        final AtomicReference<TestDefinition> result = new AtomicReference<TestDefinition>();
        accept(new DepthFirstSearch(new TestDefinitionFinder(this, id, result)));
        return result.get();
    }

    /**
     * Wraps a collector around a fresh list, lets a ChainBuilder drive it through accept, and
     * returns the list the collector filled.
     */
    @Override
    public List<PayloadBundle> getPayloads() {
        final ArrayList<PayloadBundle> result = new ArrayList<PayloadBundle>();
        accept(new ChainBuilder(new PayloadCollector(this, result)));
        return result;
    }

    public List<ViewOverride> getOverrides() {
        return overrides;
    }

    /**
     * Same walk as getPayloads, but with a collector that gathers TestDefinition entries.
     */
    public List<TestDefinition> collectTestDefinitions() {
        final ArrayList<TestDefinition> result = new ArrayList<TestDefinition>();
        accept(new ChainBuilder(new TestDefinitionCollector(this, result)));
        return result;
    }

    /**
     * Same walk again, this time gathering TargetedItem entries.
     */
    public List<TargetedItem> collectTargetedItems() {
        final ArrayList<TargetedItem> result = new ArrayList<TargetedItem>();
        accept(new ChainBuilder(new TargetedItemCollector(this, result)));
        return result;
    }

    /**
     * Double dispatch: the visitor receives this node, and its boolean result is returned
     * unchanged.
     */
    @Override
    public boolean accept(final Visitor v) {
        return v.accept(this);
    }

    /**
     * Children are listed in the fixed order variants, tap events, overrides, feature flags. A new
     * read-only list is built on each call.
     */
    @Override
    public List<Node> getChildren() {
        final List<Node> all = new ArrayList<Node>();
        all.addAll(this.variants);
        all.addAll(this.conditions);
        all.addAll(this.overrides);
        all.addAll(this.featureFlags);
        return Collections.unmodifiableList(all);
    }

    // Rethrows any throwable without requiring it to be declared
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
