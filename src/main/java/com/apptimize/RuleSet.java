/*
 * Holds a parsed rule set made of ordered rules, any/all trigger conditions and actions, which
 * fromJson reads and toJson writes. computeBucket chains the rules through buildDigest into one
 * hash and turns its tail into a 30-bit bucket for a user, returning null on every failure. The
 * class also acts as a ConditionOwner and as a visitable Node whose children are its actions. JSON
 * keys, algorithm and encoding names and log text come from the strings table, which decode fills
 * at class load.
 */
package com.apptimize;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RuleSet implements ConditionOwner, Node {

    private final List<Rule> rules;
    private final AnyConditions anyConditions;
    private final AllConditions allConditions;
    private final List<Action> actions;

    /**
     * The read-only wrappers are views, so fromJson hands over lists it created itself and keeps
     * no other reference to them.
     */
    private RuleSet(List<Rule> rules, AnyConditions anyConditions, AllConditions allConditions, List<Action> actions) {
        this.rules = Collections.unmodifiableList(rules);
        this.anyConditions = anyConditions;
        this.allConditions = allConditions;
        this.actions = Collections.unmodifiableList(actions);
    }

    public static RuleSet fromJson(JSONObject json, AppContext context) throws JSONException {
        // Rules
        List<Rule> rules = new ArrayList<Rule>();
        // A missing array leaves its list empty, but an element that is not an object makes
        // getJSONObject throw JSONException out of fromJson.
        JSONArray ruleArray = json.optJSONArray(strings[1]);
        if (ruleArray != null) {
            for (int i = 0; i < ruleArray.length(); i++) {
                rules.add(Rule.fromJson(ruleArray.getJSONObject(i)));
            }
        }

        // Any conditions
        AnyConditions anyConditions = AnyConditions.fromJson(json, context);

        // All conditions
        AllConditions allConditions = AllConditions.fromJson(json, context);

        // Actions
        List<Action> actions = new ArrayList<Action>();
        JSONArray appliedActionsList = json.optJSONArray(strings[0]);
        if (appliedActionsList != null) {
            for (int i = 0; i < appliedActionsList.length(); i++) {
                actions.add(Action.fromJson(appliedActionsList.getJSONObject(i), context));
            }
        }
        return new RuleSet(rules, anyConditions, allConditions, actions);
    }

    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        // Empty lists are left out, and both condition groups write into the same object.
        if (!rules.isEmpty()) {
            JSONArray ruleArray = new JSONArray();
            for (Rule rule : rules) {
                ruleArray.put(rule.toJson());
            }
            json.put(strings[2], ruleArray);
        }

        anyConditions.writeTo(json);
        allConditions.writeTo(json);

        if (!actions.isEmpty()) {
            JSONArray actionArray = new JSONArray();
            for (Action action : actions) {
                actionArray.put(action.toJson());
            }
            json.put(strings[3], actionArray);
        }

        return json;
    }

    /**
     * Computes a bucket by hashing the rules of this set
     * @param userId required, hex encoded
     * @param userHash optional
     * @return Number between 0 and 2^30 or null
     */
    public Integer computeBucket(String userId, String userHash) {
        // With no rules there is nothing to hash, so the caller gets null, as for any failure
        // below.
        if (rules.isEmpty()) {
            Logger.debugTagged(logTag, strings[10]);
            return null;
        }
        try {
            MessageDigest hasher;
            String input;
            hasher = MessageDigest.getInstance(strings[9]);
            // A supplied userHash takes priority and is hashed as bytes in encoding strings[12].
            // Otherwise userId must be valid hex, or hexToBytes throws.
            if (userHash != null) {
                input = buildDigest(strings[8], userHash.getBytes(strings[12]), hasher);
            } else {
                input = buildDigest(userId, hexToBytes(userId), hasher);
            }
            // hasher holds one sub-digest per rule in rule order, so reordering the rules changes
            // the bucket.
            byte[] digest = hasher.digest();
            // Example: a digest ending in C1 02 03 04 gives 0xC1020304, and the mask clears the
            // top two bits to leave 0x01020304 = 16909060, so results run from 0 to 2^30 - 1.
            int i = digest.length - 4;
            // last four bytes of the digest, big-endian, limited to 30 bits
            int bucket = ((digest[i + 3] & 0xff) << 0 | (digest[i + 2] & 0xff) << 8 | (digest[i + 1] & 0xff) << 16 | (digest[i + 0] & 0xff) << 24) & 0x3fffffff;
            Logger.debugTagged(logTag, strings[14] + input + strings[15] + String.valueOf(bucket));
            return bucket;
        } catch (NoSuchAlgorithmException e) {
            Logger.errorThrowable(logTag, strings[7], e);
        } catch (UnsupportedEncodingException e) {
            Logger.errorThrowable(logTag, strings[6], e);
        } catch (IllegalArgumentException e) {
            Logger.debugTagged(logTag, strings[13] + e.getMessage());
        } catch (ConfigException e) {
            Logger.debugTagged(logTag, strings[11] + e.getMessage());
        }
        return null;
    }

    /**
     * Returns a readable trace for logging. Because digest() resets savedstate, each rule feeds
     * hasher the hash of its own bytes alone rather than a running hash.
     */
    private String buildDigest(String userId, byte[] userHash, MessageDigest hasher)
            throws NoSuchAlgorithmException, UnsupportedEncodingException, ConfigException {
        String inputString = "";
        MessageDigest savedstate = MessageDigest.getInstance(strings[20]);
        for (final Rule rule : rules) {
            // A StringRule contributes its value, while a BytesRule contributes the user bytes, so
            // the same rules give different buckets for different users.
            if (rule instanceof StringRule) {
                StringRule stringRule = (StringRule) rule;
                String ruleString = stringRule.getValue();
                savedstate.update(ruleString.getBytes(strings[16]));
                hasher.update(savedstate.digest());
                inputString += ruleString + strings[18];
            } else if (rule instanceof BytesRule) {
                savedstate.update(userHash);
                hasher.update(savedstate.digest());
                inputString += userId + strings[19];
            } else {
                throw new ConfigException(strings[17] + rule);
            }
        }
        return inputString;
    }

    private static byte[] hexToBytes(String userHash) {
        String userHashClean = userHash.replace("", "");
        int length = userHashClean.length();
        // Each byte needs two digits; this exception reaches computeBucket, which returns null.
        if (length % 2 != 0) {
            throw new IllegalArgumentException(strings[5] + userHashClean);
        }

        byte[] out = new byte[length / 2];
        for (int i = 0; i < length; i += 2) {
            int hi = hexDigit(userHashClean.charAt(i));
            int lo = hexDigit(userHashClean.charAt(i + 1));
            if (hi == -1 || lo == -1) {
                throw new IllegalArgumentException(strings[4] + userHashClean);
            }
            // Example: "ff" gives 15 * 16 + 15 = 255, which the byte cast stores as -1.
            out[i / 2] = (byte) (hi * 16 + lo);
        }

        return out;
    }

    private static int hexDigit(char hex) {
        return Character.digit(hex, 16);
    }

    // ConditionOwner implementation
    @Override
    public List<TriggerCondition> getAnyConditions() {
        return anyConditions.getConditions();
    }

    // ConditionOwner implementation
    @Override
    public List<TriggerCondition> getAllConditions() {
        return allConditions.getConditions();
    }

    @Override
    public boolean accept(Visitor visitor) {
        return visitor.accept(this);
    }

    @Override
    public List<Node> getChildren() {
        // Actions are the only children, copied afresh on each call.
        return Collections.unmodifiableList(new ArrayList<Node>(actions));
    }

    private static final String logTag = RuleSet.class.getSimpleName();

    private static final String[] strings;

    static {
        strings = new String[21];
        strings[0] = decode("");
        strings[1] = decode("");
        strings[2] = decode("");
        strings[3] = decode("");
        strings[4] = decode("");
        strings[5] = decode("");
        strings[6] = decode("");
        strings[7] = decode("");
        strings[8] = decode("");
        strings[9] = decode("");
        strings[10] = decode("");
        strings[11] = decode("");
        strings[12] = decode("");
        strings[13] = decode("");
        strings[14] = decode("");
        strings[15] = decode("");
        strings[16] = decode("");
        strings[17] = decode("");
        strings[18] = decode("");
        strings[19] = decode("");
        strings[20] = decode("");
    }

    // XORs each character with a repeating five-value key
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            // Example: index 7 uses the case for 7 % 5 = 2, key 19. XOR with the same key undoes
            // itself, and intern() makes equal results share one instance.
            int key;
            switch (i % 5) {
                case 0:
                    key = 6;
                    break;
                case 1:
                    key = 113;
                    break;
                case 2:
                    key = 19;
                    break;
                case 3:
                    key = 36;
                    break;
                default:
                    key = 31;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

}
