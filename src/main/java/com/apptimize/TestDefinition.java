/*
 * Holds one test's definition: its any- and all-conditions, id, optional group and exposure ids,
 * name, type, description, variants and a numeric range. fromJson builds it from a JSONObject
 * using names in a key table decoded when the class loads. On the way in, it turns -1 ids into
 * null and empty strings into fallback texts. toJson writes the fields back, leaving out null ids
 * and a name or description equal to a table entry. The constructor stamps the test id onto every
 * action of each ActionVariant, and the object also acts as a targeting item and as a tree node
 * whose children are its variants.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TestDefinition implements TargetedItem, ConditionOwner, Node {

    private AnyConditions anyConditions;

    private AllConditions allConditions;

    private final long testId;

    /**
     * Null when the JSON has no group id or carries -1.
     */
    private final Long groupId;
    private String name;
    private ApptimizeTestType testType;
    private String description;
    private List<Variant> variations;
    /**
     * Null when the JSON has no exposure id or carries -1.
     */
    private Long exposureId;
    /**
     * Both range bounds are -1 when absent from the JSON, and toJson writes them even then.
     */
    private final int rangeStart;
    private final int rangeEnd;



    public TestDefinition(AnyConditions anyConditions, AllConditions allConditions,
            long testId, Long groupId, String name,
            ApptimizeTestType testType, String description,
            List<Variant> variants, Long exposureId,
            int rangeStart, int rangeEnd) {
        final boolean bailOut = Variant.bailOut;
        this.anyConditions = anyConditions;
        this.allConditions = allConditions;
        this.testId = testId;
        this.groupId = groupId;
        this.name = name;
        this.testType = testType;
        this.description = description;
        this.variations = variants;
        this.exposureId = exposureId;
        this.rangeStart = rangeStart;
        this.rangeEnd = rangeEnd;

        // Stamp every action of action variants with this test's id.
        for (final Variant variant : variants) {
            if (variant instanceof ActionVariant) {
                final ActionVariant actionVariant = (ActionVariant) variant;

                for (final JsonItem action : actionVariant.getActions().events) {
                    // Boxes the id once per action, so each action gets its own Long.
                    action.setTestId(Long.valueOf(testId));
                    if (bailOut) break;
                }
            }
            if (bailOut) break;
        }
    }

    public static TestDefinition fromJson(JSONObject obj, AppContext ctx) throws JSONException {
        final boolean bailOut = Variant.bailOut;
        final AnyConditions anyConditions = AnyConditions.fromJson(obj, ctx);
        final AllConditions allConditions = AllConditions.fromJson(obj, ctx);

        // getLong throws JSONException when the key is missing, so a test id is required while
        // every other field is optional.
        final long testId = obj.getLong(keys[10]);
        final int rangeStart = obj.optInt(keys[0], -1);
        final int rangeEnd = obj.optInt(keys[6], -1);

        // optLong falls back to -1, and -1 then becomes null. An explicit -1 is therefore treated
        // the same as a missing id: {"id":-1} yields groupId == null.
        Long groupId = obj.optLong(keys[3], -1L);
        if(groupId == -1) {
            groupId = null;
        }

        // org.json's optString returns "" for a missing key, so the fallback applies both when the
        // key is absent and when it is empty.
        String name = obj.optString(keys[2]);
        if (name == null || "".equals(name)) {
            name = keys[5];
        }

        ApptimizeTestType testType = ApptimizeTestType.ParseName(obj.optString(keys[8]));

        String description = obj.optString(keys[4]);
        if (description == null || "".equals(description)) {
            description = keys[11];
        }

        // Variants from the two arrays are appended in order into one list, first those under
        // keys[1] and then those under keys[7]; toJson writes them all back under a single key.
        List<Variant> variations = new ArrayList<Variant>();
        parseVariations(variations, obj, keys[1], ctx);
        parseVariations(variations, obj, keys[7], ctx);

        Long exposureId = obj.optLong(keys[9], -1L);
        if(exposureId == -1) {
            exposureId = null;
        }

        TestDefinition testDef = new TestDefinition(anyConditions, allConditions, testId, groupId,
                name, testType, description, variations, exposureId, rangeStart, rangeEnd);

        if (SdkTask.state != 0) {
            Variant.bailOut = !bailOut;
        }
        return testDef;
    }

    /**
     * Appends one Variant per element of the array under key. A missing key, or a value that is
     * not an array, adds nothing, while getJSONObject throws if an element is not an object.
     */
    private static void parseVariations(List<Variant> variations, JSONObject obj, String key, AppContext ctx) throws JSONException {
        final boolean bailOut = Variant.bailOut;
        JSONArray vars = obj.optJSONArray(key);
        if (vars == null) {
            return;
        }
        for (int i = 0; i < vars.length(); i++) {
            variations.add(Variant.fromJson(vars.getJSONObject(i), ctx));
            if (bailOut) break;
        }
    }

    public JSONObject toJson() throws JSONException {
        final boolean bailOut = Variant.bailOut;
        JSONObject obj = new JSONObject();

        // Each condition set writes its own keys into the same object before the test's fields are
        // added.
        anyConditions.writeTo(obj);
        allConditions.writeTo(obj);

        obj.put(keys[14], testId);

        obj.put(keys[13], rangeStart);
        obj.put(keys[18], rangeEnd);
        if (groupId != null) {
            obj.put(keys[12], groupId);
        }
        // The name is compared against a table entry and left out when equal. This relies on the
        // name being non-null, which fromJson guarantees through its fallback.
        if (!name.equals(keys[16])) {
            obj.put(keys[15], name);
        }
        if (testType != null && testType.getTypeName() != null) {
            obj.put(keys[17], testType.getTypeName());
        }

        if (!description.equals(keys[19])) {
            obj.put(keys[22], description);
        }

        // An empty variant list is left out entirely, and fromJson reads a missing array back as
        // an empty list.
        if (!variations.isEmpty()) {
            final JSONArray vars = new JSONArray();
            for (Variant variant : variations) {
                vars.put(variant.toJson());
                if (bailOut) break;
            }
            obj.put(keys[21], vars);
        }
        // A null exposure id is left out, and fromJson turns its absence back into null.
        if (exposureId != null) {
            obj.put(keys[20], exposureId);
        }

        return obj;
    }

    public String getName() {
        return name;
    }

    public Long getGroupId() {
        return groupId;
    }

    public ApptimizeTestType getTestType() {
        return testType;
    }

    /**
     * Returns the stored list itself, so changes made by a caller are seen by toJson and
     * getChildren.
     */
    public List<Variant> getVariations() {
        return variations;
    }

    @Override
    public List<TriggerCondition> getAnyConditions() {
        return anyConditions.getConditions();
    }

    @Override
    public List<TriggerCondition> getAllConditions() {
        return allConditions.getConditions();
    }

    @Override
    public Long getId() {
        return testId;
    }

    public long getTestId() {
        return testId;
    }

    public int getRangeStart() {
        return rangeStart;
    }

    public int getRangeEnd() {
        return rangeEnd;
    }

    public String getDescription() {
        return description;
    }

    public Long getExposureId() {
        return exposureId;
    }

    // The enrolled variant of this allocation: its exposure id and description; cycle, phase and
    // start time are not in the metadata (-1, -1, null)
    public long getVariantId() {
        // Unboxes the exposure id, using -1 when it is null to match the sentinel fromJson reads.
        return exposureId != null ? exposureId : -1L;
    }

    public String getVariantName() {
        return description;
    }

    public long getCycle() {
        return -1L;
    }

    public int getPhase() {
        return -1;
    }

    public Long getStartTime() {
        return null;
    }

    @Override
    public JSONArray getTargetJson(TargetingSnapshot snapshot) throws JSONException {
        // Serializes only the any-conditions that filterMatching keeps for this snapshot.
        return TriggerCondition.toJsonArrayFor(
                TriggerCondition.filterMatching(getAnyConditions(), snapshot),
                snapshot);
    }

    @Override
    public JSONArray getSourceJson(TargetingSnapshot snapshot) throws JSONException {
        // The counterpart of getTargetJson: serializes the any-conditions that filterNotMatching
        // keeps for the same snapshot.
        return TriggerCondition.toJsonArrayFor(
                TriggerCondition.filterNotMatching(getAnyConditions(), snapshot),
                snapshot);
    }

    @Override
    public boolean accept(Visitor visitor) {
        // Double dispatch, so the visitor runs its TestDefinition overload.
        return visitor.accept(this);
    }

    @Override
    public List<Node> getChildren() {
        // Copies the variants into a new list and wraps it as unmodifiable. Callers get a snapshot
        // taken at call time that cannot change the test's own list.
        return Collections.<Node>unmodifiableList(new ArrayList<Node>(getVariations()));
    }

    /**
     * Names of the JSON fields, read by index in fromJson and toJson; the table has 23 entries,
     * indices 0 to 22.
     */
    private static final String[] keys;

    static {
        String[] encoded = {
                "", "", "", "", "",
                "", "", "", "", "",
                "", "", "", "", "",
                "", "", "", "", "",
                "", "", ""
        };
        // Decoding in array order keeps each index pointing at the same field name that fromJson
        // and toJson expect.
        keys = new String[encoded.length];
        for (int i = 0; i < encoded.length; i++) {
            keys[i] = decode(encoded[i]);
        }
    }

    // Reverses the XOR masking applied to string constants.
    private static String decode(String encoded) {
        // Same position-based XOR as elsewhere, with this class's masks. For example, index 9
        // gives 9 % 5 = 4, so the default mask 1 applies.
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int mask;
            switch (i % 5) {
                case 0:
                    mask = 62;
                    break;
                case 1:
                    mask = 40;
                    break;
                case 2:
                    mask = 8;
                    break;
                case 3:
                    mask = 24;
                    break;
                default:
                    mask = 1;
                    break;
            }
            chars[i] = (char) (chars[i] ^ mask);
        }
        return new String(chars).intern();
    }
}
