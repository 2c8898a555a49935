/*
 * Parses and holds a versioned rule set from JSON. The constructor accepts only version 3 and
 * requires a non-empty identifier and at least one non-empty tag; it then loads attribute
 * references and optional conditions. Any JSONException or validation failure escapes through
 * rethrow, so parse either returns a complete object or throws. toJson writes the fields back out.
 * getPayloads gathers payloads from the rules' list-type sources and from the conditions. The
 * getters return tags and rules as read-only views.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VersionedRuleSet extends ExperimentBase {
    private final List<Condition> conditions;
    private final int version;
    private final String identifier;
    private final int level;
    private final List<String> tags;
    private final List<AttributeRef> rules;

    // JSON keys and messages are stored XOR-masked and decoded when the class loads.
    private static final String[] strings = new String[] {
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode(""),
    };

    protected VersionedRuleSet(JSONObject ruleSet, AppContext appContext) {
        int flag = Dependency.flag;
        try {
            // getInt throws JSONException when the value is missing or not numeric; any number
            // other than 3 fails with ConditionException.
            this.version = ruleSet.getInt(strings[17]);
            if (this.version != 3) {
                throw new ConditionException(strings[8]);
            }
            this.identifier = ruleSet.getString(strings[12]);
            // The valid path returns at the end of this block, so reaching the throw below the
            // block means the identifier was null or empty.
            if (this.identifier != null && !"".equals(this.identifier)) {
                this.level = ruleSet.getInt(strings[14]);
                this.tags = new ArrayList();
                JSONArray tagArray = ruleSet.getJSONArray(strings[16]);
                // Tags are copied in array order, and the first null or empty tag aborts the whole
                // parse instead of being skipped.
                for (int i = 0; i != tagArray.length(); i++) {
                    String string = tagArray.getString(i);
                    if (string == null || "".equals(string)) {
                        throw new ConditionException(strings[18]);
                    }
                    this.tags.add(string);
                    if (flag != 0) {
                        break;
                    }
                }
                // An empty tag array is rejected here, so a constructed instance always has at
                // least one tag.
                if (this.tags.size() == 0) {
                    throw new ConditionException(strings[11]);
                }
                this.rules = new ArrayList();
                // The first rule array is required, because parseRules throws when its key is
                // missing. The second array is read only when the presence check passes, and its
                // rules are appended after the first ones.
                parseRules(this.rules, ruleSet, strings[10], appContext);
                if (ruleSet.has(strings[7])) {
                    parseRules(this.rules, ruleSet, strings[13], appContext);
                }
                this.conditions = new ArrayList();
                // When the check fails, the conditions list stays empty rather than null, so
                // toJson and getPayloads can iterate it.
                if (ruleSet.has(strings[15])) {
                    JSONArray conditionArray = ruleSet.getJSONArray(strings[6]);
                    for (int i = 0; i < conditionArray.length(); i++) {
                        this.conditions.add(Condition.fromJson(conditionArray.getJSONObject(i)));
                        if (flag != 0) {
                            break;
                        }
                    }
                }
                if (HookHandler.state != 0) {
                    flag++;
                    Dependency.flag = flag;
                }
                return;
            }
            throw new ConditionException(strings[9]);
        } catch (Throwable e) {
            // The constructor declares no exceptions, yet JSONException and ConditionException
            // still reach the caller unchanged through rethrow.
            throw rethrow(e);
        }
    }

    /**
     * Adds to refs without replacing what it already holds; each element of the named array goes
     * through AttributeRef.fromJson, and a missing key throws JSONException.
     */
    private static void parseRules(List<AttributeRef> refs, JSONObject ruleSet, String key, AppContext appContext) throws JSONException {
        final int flag = Dependency.flag;
        JSONArray ruleArray = ruleSet.getJSONArray(key);
        for (int i = 0; i != ruleArray.length(); i++) {
            refs.add(AttributeRef.fromJson(ruleArray.getJSONObject(i), appContext));
            if (flag != 0) {
                break;
            }
        }
    }

    /**
     * Public entry point, because the constructor is protected; it throws on the same inputs the
     * constructor rejects.
     */
    public static VersionedRuleSet parse(JSONObject json, AppContext appContext) {
        return new VersionedRuleSet(json, appContext);
    }

    @Override
    public JSONObject toJson() throws JSONException {
        final int flag = Dependency.flag;
        JSONObject json = new JSONObject();
        json.put(strings[1], this.version);
        json.put(strings[3], this.identifier);
        json.put(strings[0], this.level);
        JSONArray tagArray = new JSONArray();
        Iterator it = this.tags.iterator();
        while (it.hasNext()) {
            tagArray.put(it.next());
            if (flag != 0) {
                break;
            }
        }
        json.put(strings[5], tagArray);
        JSONArray ruleArray = new JSONArray();
        for (AttributeRef rule : this.rules) {
            ruleArray.put(rule.toJson());
            if (flag != 0) {
                break;
            }
        }
        json.put(strings[4], ruleArray);
        JSONArray conditionArray = new JSONArray();
        for (Condition condition : this.conditions) {
            conditionArray.put(condition.toJson());
            if (flag != 0) {
                break;
            }
        }
        json.put(strings[2], conditionArray);
        return json;
    }

    @Override
    public List<PayloadBundle> getPayloads() {
        final int flag = Dependency.flag;
        List arrayList = new ArrayList();
        for (AttributeRef attributeRef : getRules()) {
            for (Dependency dataSource : attributeRef.getSources()) {
                // Each config entry of a ListSource contributes all of its config's payloads.
                if (dataSource instanceof ListSource) {
                    Iterator it = ((ListSource) dataSource).getEntries().iterator();
                    while (it.hasNext()) {
                        arrayList.addAll(((ConfigEntry) it.next()).config.payloads);
                        if (flag != 0) {
                            break;
                        }
                    }
                }
                if (flag != 0) {
                    break;
                }
            }
            Dependency mainSource = attributeRef.getMainSource();
            if (mainSource instanceof ListSource) {
                Iterator it = ((ListSource) mainSource).getEntries().iterator();
                while (it.hasNext()) {
                    arrayList.addAll(((ConfigEntry) it.next()).config.payloads);
                    if (flag != 0) {
                        break;
                    }
                }
            }
            if (flag != 0) {
                break;
            }
        }
        for (Condition condition : this.conditions) {
            arrayList.addAll(condition.config.payloads);
            if (flag != 0) {
                break;
            }
        }
        return arrayList;
    }

    @Override
    public int getSnapshotId() {
        return this.level;
    }

    @Override
    public List<String> getEntries() {
        // Callers get a read-only view, so they cannot change the tags held here.
        return Collections.unmodifiableList(this.tags);
    }

    public List<AttributeRef> getRules() {
        return Collections.unmodifiableList(this.rules);
    }

    /**
     * Character i is XORed with this class's mask for i % 5. For example, character 0 uses 36 and
     * character 6 uses 100. The decoded string is interned.
     */
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        int i = 0;
        while (i < chars.length) {
            int mask;
            switch (i % 5) {
                case 0:
                    mask = 36;
                    break;
                case 1:
                    mask = 100;
                    break;
                case 2:
                    mask = 97;
                    break;
                case 3:
                    mask = 75;
                    break;
                default:
                    mask = 97;
                    break;
            }
            chars[i] = (char) (chars[i] ^ mask);
            i++;
        }
        return new String(chars).intern();
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
