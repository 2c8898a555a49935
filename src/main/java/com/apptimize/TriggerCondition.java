/*
 * Parses targeting conditions from JSON into an immutable tree, writes them back to JSON, and
 * evaluates them against a TargetingSnapshot with three-valued results: TRUE, FALSE, or null when
 * the answer can't be determined. fromJson takes a value source from one of several keys and
 * derives a ConditionType from the operator through operatorTypes. It then parses the operand into
 * the shape that type expects. evaluate dispatches on that type: leaf conditions resolve an actual
 * value through the source and compare it with the operand, attribute conditions consult custom
 * attributes, and compound conditions combine their children's results. Group-list URLs are
 * gathered by walking the same tree and filling template placeholders from snapshot variables. The
 * static flag is shared by all instances and can cut each loop short after its first pass.
 */
package com.apptimize;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The operand held in value is cast to List, Set or Map depending on type, so unchecked and
 * raw-type casts are suppressed for the whole class.
 */
@SuppressWarnings({"unchecked", "rawtypes"})
public class TriggerCondition {

    // Derived from operator by typeOf when parsing; it decides both the runtime shape of value and
    // which evaluate branch runs.
    private ConditionType type;

    // Null when the JSON held no source key; evaluate returns null for VALUE, LIST, MAP and SET
    // conditions that lack one.
    private ValueSource source;

    private Operator operator;

    // Runtime shape depends on type: an unmodifiable List of child conditions for COMPOUND, an
    // unmodifiable List of strings, numbers or nulls for LIST, an unmodifiable Set for SET, an
    // unmodifiable Map for MAP, and a String or Number for VALUE and ATTRIBUTE; null when the JSON
    // lacked a usable operand.
    private Object value;

    private AppContext context;

    // Only fromJson builds instances, so type always equals typeOf(operator) and value always has
    // the shape that type expects.
    private TriggerCondition(ConditionType type, ValueSource source, Operator operator, Object value, AppContext context) {
        this.type = type;
        this.source = source;
        this.operator = operator;
        this.value = value;
        this.context = context;
    }

    // Indexed table of JSON keys and log message fragments; each use addresses a fixed index, so
    // any index used must stay below 90.
    private static final String[] strings = new String[90];
    static {
        for (int i = 0; i < strings.length; i++) {
            strings[i] = "";
        }
    }

    // Mapping from operator to the kind of condition it is evaluated as
    private static final Map<Operator, ConditionType> operatorTypes = new HashMap<Operator, ConditionType>();

    private static final String tag = TriggerCondition.class.getSimpleName();

    static {
        // Comparisons against a single value
        operatorTypes.put(Operator.EQUALS, ConditionType.VALUE);
        operatorTypes.put(Operator.NOT_EQUALS, ConditionType.VALUE);

        operatorTypes.put(Operator.MATCHES_REGEX, ConditionType.VALUE);
        operatorTypes.put(Operator.NOT_MATCHES_REGEX, ConditionType.VALUE);

        operatorTypes.put(Operator.GREATER_THAN, ConditionType.VALUE);
        operatorTypes.put(Operator.GREATER_THAN_OR_EQUAL, ConditionType.VALUE);
        operatorTypes.put(Operator.LESS_THAN, ConditionType.VALUE);
        operatorTypes.put(Operator.LESS_THAN_OR_EQUAL, ConditionType.VALUE);

        operatorTypes.put(Operator.IS_TRUE, ConditionType.VALUE);

        // Map comparison
        operatorTypes.put(Operator.ANY_MAP_MATCHES, ConditionType.MAP);

        // List membership
        operatorTypes.put(Operator.IN_LIST, ConditionType.LIST);
        operatorTypes.put(Operator.NOT_IN_LIST, ConditionType.LIST);

        // Set intersection
        operatorTypes.put(Operator.INTERSECTS, ConditionType.SET);

        // Combinations of subconditions
        operatorTypes.put(Operator.AND, ConditionType.COMPOUND);
        operatorTypes.put(Operator.OR, ConditionType.COMPOUND);
        operatorTypes.put(Operator.NOT, ConditionType.COMPOUND);
        operatorTypes.put(Operator.CANNOT_EVALUATE, ConditionType.COMPOUND);
        operatorTypes.put(Operator.CAN_EVALUATE, ConditionType.COMPOUND);

        // Attribute operators
        operatorTypes.put(Operator.IS_NULL, ConditionType.ATTRIBUTE);
        operatorTypes.put(Operator.IS_NOT_NULL, ConditionType.ATTRIBUTE);
        operatorTypes.put(Operator.IS_SET, ConditionType.ATTRIBUTE);
        operatorTypes.put(Operator.IS_NOT_SET, ConditionType.ATTRIBUTE);
        operatorTypes.put(Operator.IS_OPERATOR, ConditionType.ATTRIBUTE);
        operatorTypes.put(Operator.IS_NOT_OPERATOR, ConditionType.ATTRIBUTE);
    }

    // Operators with no entry, UNRECOGNIZED among them, get INVALID; evaluate then answers null
    // instead of throwing.
    static ConditionType typeOf(Operator operator) {
        if(operatorTypes.containsKey(operator))
            return operatorTypes.get(operator);
        else {
            Logger.error(tag, strings[84] + operator + strings[85]);
            return ConditionType.INVALID;
        }
    }

    // UNRECOGNIZED is logged as an error but its name is still returned, so serialization never
    // fails on an unknown operator.
    static String operatorName(Operator operator) {
        if(operator == Operator.UNRECOGNIZED) {
            Logger.error(tag, strings[52] + operator + strings[51]);
        }
        return operator.toString();
    }

    // Unknown names come back as UNRECOGNIZED with a warning rather than an exception;
    // evaluateAttribute also relies on this to test whether a string names an operator.
    static Operator parseOperator(String operatorName) {
        final Operator operator = Operator.fromString(operatorName);
        if(operator == Operator.UNRECOGNIZED) {
            Logger.warning(tag, strings[45] + operatorName + strings[46]);
        }
        return operator;
    }

    // When true, each loop in this class stops after its first pass, and parsing a compound
    // condition without a children array increments BuildFlags.counter.
    public static boolean flag;
    /**
     * Parse a TriggerCondition from JSON.
     */
    public static TriggerCondition fromJson(JSONObject json, AppContext appContext) {
        // Each source key is read in turn, and the last one present wins the assignment. The count
        // check near the end rejects JSON naming more than one, so a parsed condition has at most
        // one source. Every failure, checked ones included, leaves through sneakyThrow unwrapped.
        try {
            final String stringKey = json.optString(strings[6], null);
            ValueSource source = null;
            if(stringKey != null) {
                source = new StringValueSource(stringKey);
            }
            final String numberKey = json.optString(strings[5], null);
            if(numberKey != null) {
                source = new NumberValueSource(numberKey);
            }
            final String featureFlagKey = json.optString(strings[7], null);
            if(featureFlagKey != null) {
                source = new BooleanValueSource(featureFlagKey);
            }
            final String script = json.optString(strings[8], null);
            if(script != null) {
                source = new VariantListValueSource(script, appContext);
            }
            final String groupListPath = json.optString(strings[9], null);
            if(groupListPath != null) {
                source = new GroupListValueSource(groupListPath);
            }

            Object value = null;
            // An unknown operator name becomes UNRECOGNIZED, and typeOf turns that into INVALID,
            // which sends parsing to the final else branch.
            final Operator operator = parseOperator(json.optString(strings[10]));
            final ConditionType type = typeOf(operator);
            if(type == ConditionType.COMPOUND) {

                final JSONArray children = json.optJSONArray(strings[2]);
                if (children == null) {
                    value = null;
                    if(flag) {
                      BuildFlags.counter += 1 ;
                    }
                } else {
                    final List<TriggerCondition> conditions = new ArrayList<TriggerCondition>();
                    // Children are parsed recursively. A child that throws is stored as a null
                    // slot so positions are kept, and evaluation treats that slot as unknown.
                    for(int i=0; i != children.length(); ++i) {
                        try {
                            conditions.add(fromJson(children.getJSONObject(i), appContext));
                        } catch(Exception e) {
                            conditions.add(null);
                        }
                        if(flag) {
                            break;
                        }
                    }
                    value = Collections.unmodifiableList(conditions);
                }
            } else if(type == ConditionType.LIST) {
                final JSONArray list = json.optJSONArray(strings[14]);
                if (list == null) {
                    value = null;
                } else {
                    final List<Object> items = new ArrayList<Object>();
                    for (int i = 0; i != list.length(); ++i) {
                        if (list.isNull(i)) {
                            items.add(null);
                        } else {
                            final Object item = list.get(i);
                            // Entries other than strings and numbers, such as booleans, arrays or
                            // objects, become null placeholders; evaluateList then answers null
                            // unless another entry matches.
                            if (item instanceof String || item instanceof Number) {
                                items.add(list.get(i));
                            } else {
                                items.add(null);
                            }
                        }
                        if(flag) {
                            break;
                        }
                    }
                    value = Collections.unmodifiableList(items);
                }
            } else if(type == ConditionType.SET && operator == Operator.INTERSECTS) {
                final JSONArray list = json.optJSONArray(strings[0]);
                if (list == null) {
                    value = null;
                } else {
                    final Set<Object> items = new HashSet<Object>();
                    for (int i = 0; i != list.length(); ++i) {
                        if(list.isNull(i)) {
                            items.add(null);
                        } else {
                            final Object item = list.get(i);
                            // Strings are kept as they are and numbers are stored in their
                            // toString form, so 42 becomes "42" and 1.5 becomes "1.5"; the set
                            // ends up holding only strings and null.
                            if(item instanceof String) {
                                items.add(list.get(i));
                            } else if(item instanceof Integer || item instanceof Number) {
                                items.add(list.get(i).toString());
                            } else {
                                items.add(null);
                            }
                        }
                        if(flag) {
                            break;
                        }
                    }
                    value = Collections.unmodifiableSet(items);
                }
            } else if(type == ConditionType.MAP && operator == Operator.ANY_MAP_MATCHES) {
                final JSONObject dict = json.optJSONObject(strings[4]);
                if(dict == null) {
                    value = null;
                } else {
                    // JsonUtils unwraps the object into a plain map, CommonUtils casts its values
                    // to String, and the result is wrapped as unmodifiable.
                    value = Collections.unmodifiableMap(CommonUtils.castValues(JsonUtils.unwrapObject(dict), String.class));
                }
            } else if(type == ConditionType.VALUE || type == ConditionType.ATTRIBUTE) {
                if(!json.isNull(strings[13])) {
                    final Object val = json.get(strings[11]);
                    // Only a String or Number operand is kept. Any other JSON type leaves value
                    // null, which for ATTRIBUTE conditions sends evaluateAttribute into its
                    // no-name branch.
                    if (val instanceof String || val instanceof Number) {
                        value = val;
                    }
                }
            } else {
                Logger.info(tag, strings[1]);

                // INVALID conditions keep whatever raw operand the JSON held, so toJson can write
                // it back unchanged.
                value = json.opt(strings[12]);
            }
            // The check runs only after the operand has been parsed, so JSON with two source keys
            // fails even when the rest of it is valid.
            if (CommonUtils.countNonNull(stringKey, numberKey, featureFlagKey, script, groupListPath) > 1) {
                throw new JSONException(strings[3]);
            }
            return new TriggerCondition(type, source, operator, value, appContext);
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    // Writes the source fields first, then the operator name, then the operand under a key chosen
    // by type. A null operand omits that key entirely, and compound children are serialized
    // recursively.
    public JSONObject toJson() throws JSONException {
        final JSONObject result = new JSONObject();
        if (source != null) {
            source.writeTo(result);
        }
        result.put(strings[58], operatorName(operator));
        if (value == null) {
            return result;
        }
        if (type == ConditionType.COMPOUND) {
            final List<TriggerCondition> conditions = (List<TriggerCondition>) value;
            final JSONArray array = new JSONArray();
            for (TriggerCondition condition : conditions) {
                // Null child slots are written as JSON null, keeping one array entry per child,
                // which mirrors the null placeholders fromJson stores for unparsable children.
                if (condition == null) {
                    array.put(JSONObject.NULL);
                } else {
                    array.put(condition.toJson());
                }
                if (flag) {
                    break;
                }
            }
            result.put(strings[54], array);
        } else if (type == ConditionType.LIST) {
            final List<Object> conditions = (List<Object>) value;
            final JSONArray array = new JSONArray();
            for (Object condition : conditions) {
                array.put(condition);
                if (flag) {
                    break;
                }
            }
            result.put(strings[56], array);
        } else if (type == ConditionType.SET) {
            // Iteration follows HashSet order, so the array order can differ from the order in the
            // original JSON.
            final Set<Object> conditions = (Set<Object>) value;
            final JSONArray array = new JSONArray();
            for (Object condition : conditions) {
                array.put(condition);
                if (flag) {
                    break;
                }
            }
            result.put(strings[55], array);
        } else if (type == ConditionType.MAP && operator == Operator.ANY_MAP_MATCHES) {
            final Map<String, Object> dict = (Map<String, Object>) value;
            result.put(strings[59], new JSONObject(dict));
        } else {
            result.put(strings[57], value);
        }

        return result;
    }

    // Each element must be non-null because toJson is called on it directly.
    public static JSONArray toJsonArray(List<TriggerCondition> conditions) throws JSONException {
        final JSONArray json = new JSONArray();
        for(TriggerCondition condition : conditions) {
            json.put(condition.toJson());
            if(flag) {
                return json;
            }
        }
        return json;
    }

    // Only VALUE and LIST conditions produce output: toJson plus the actual value resolved from
    // the snapshot, which may be null. The type guard also keeps resolveValue from throwing on
    // other types. Every other type returns null, which toJsonArrayFor drops.
    public JSONObject toJsonFor(TargetingSnapshot store) throws JSONException {
        if (type == ConditionType.VALUE || type == ConditionType.LIST) {
            JSONObject result = toJson();
            result.put(strings[20], resolveValue(store));
            return result;
        } else {
            return null;
        }
    }

    // Only a TRUE result counts; FALSE and null both leave a condition out. The class does not
    // override equals, so the set holds distinct instances and a repeated instance appears once.
    public static Set<TriggerCondition> filterMatching(List<TriggerCondition> conditions, TargetingSnapshot store) {
        final Set<TriggerCondition> matched = new HashSet<TriggerCondition>();
        for(TriggerCondition condition : conditions) {
            // If it matches...
            Boolean result = condition.evaluate(store);
            if (result != null && result) {
                matched.add(condition);
            }
            if(flag) {
                return matched;
            }
        }

        return matched;
    }

    // Complement of filterMatching, so it holds conditions that evaluate to FALSE and also those
    // that can't be evaluated. For example, with results TRUE, FALSE and null, the last two land
    // here.
    public static Set<TriggerCondition> filterNotMatching(List<TriggerCondition> conditions, TargetingSnapshot store) {
        final Set<TriggerCondition> notMatching = new HashSet<TriggerCondition>(conditions);
        notMatching.removeAll(filterMatching(conditions, store));
        return notMatching;
    }

    public static JSONArray toJsonArrayFor(Collection<TriggerCondition> conditions, TargetingSnapshot store) throws JSONException {
        final JSONArray result = new JSONArray();
        for (TriggerCondition condition : conditions) {
            JSONObject conditionJson = condition.toJsonFor(store);
            if (conditionJson != null) {
                result.put(conditionJson);
            }
            if(flag) {
                break;
            }
        }

        return result;
    }
    
    // return true or false when condition evaluates to true or false, null if it's unable to evaluate.
    public Boolean evaluate(TargetingSnapshot store) {
        // INVALID conditions, leaf conditions without a source or actual value, and unknown types
        // all yield null, which callers such as filterMatching treat as not matching.
        if(type == ConditionType.INVALID) {
            Logger.info(tag, strings[27]);
            return null;
        } else if (type == ConditionType.VALUE || type == ConditionType.LIST || type == ConditionType.MAP || type == ConditionType.SET) {
            if(null == source) {
                Logger.warning(tag, strings[25]);
                return null;
            }

            // Asked before the value is resolved; it decides whether string comparisons go through
            // compareVersions instead of plain case-insensitive equality.
            final boolean isVersion = source.isVersion(store);
            Object actualValue = resolveValue(store);
            // A missing actual value makes the whole condition unknown; resolveValue has already
            // reported it to the source through onValueMissing.
            if(actualValue == null) {
                return null;
            }
            if (type == ConditionType.VALUE) {
                return evaluateSource(actualValue, isVersion);
            } else if (type == ConditionType.LIST) {
                return evaluateList(actualValue, isVersion);
            } else if (type == ConditionType.SET) {
                return evaluateSet(actualValue);
            } else {
                return evaluateMap(actualValue);
            }
        } else if (type == ConditionType.COMPOUND) {
            return evaluateChildren(store);
        } else if(type == ConditionType.ATTRIBUTE) {
            return evaluateAttribute(store.getCustomAttributes());
        } else {
            Logger.error(tag, strings[26] + type);

            return null;
        }
    }

    private Boolean evaluateSource(Object actualValue, boolean isVersion) {
      if (type != ConditionType.VALUE) {
        throw new IllegalStateException();
      }
      if (actualValue == null) {
        Logger.info(tag, strings[19]);
        return null;
      }
      return compareValues(actualValue, operator,  value, isVersion);
    }

    // Mixed string and number pairs are first coerced to double, and dispatch then follows the
    // actual value's runtime type. For example, actual 5 with expected "4.5" becomes 5 against 4.5
    // in compareDoubles. For actual "abc" with expected 3, the parse fails, the types stay
    // mismatched, and the method logs and returns null.
    private static Boolean compareValues(Object actualValue, Operator op, Object expectedValue,
            boolean isVersion) {
        if(actualValue == null) {
            return null;
        }

        if(actualValue instanceof Number && expectedValue instanceof String) {
          try {
            expectedValue = Double.parseDouble((String)expectedValue);
          } catch (NumberFormatException e) {
          }
        }
        
        if(actualValue instanceof String && expectedValue instanceof Number) {
          try {
            actualValue = Double.parseDouble((String)actualValue);
          } catch (NumberFormatException e) {
          }
        }

        if (actualValue instanceof String) {
            if(expectedValue == null) {
                Logger.error(tag, strings[80]);
                return null;
            }
            if(!(expectedValue instanceof String)) {
                Logger.error(tag, strings[83] + expectedValue + strings[77] + expectedValue.getClass() + strings[79]);
                return null;
            }
            return compareStrings((String) actualValue, op, (String) expectedValue, isVersion);
        } else if (actualValue instanceof Number) {
            if(expectedValue == null) {
                Logger.error(tag, strings[81]);
                return null;
            }
            if(!(expectedValue instanceof Number)) {
                Logger.error(tag, strings[82] + expectedValue + strings[74] + expectedValue.getClass() + strings[78]);
                return null;
            }
            double lhs = ((Number) actualValue).doubleValue();
            double rhs = ((Number) expectedValue).doubleValue();
            return compareDoubles(lhs, op, rhs);
        } else if (actualValue instanceof Boolean) {
            // A Boolean actual with IS_TRUE and no operand returns the actual flag directly.
            // Otherwise the operand must be one of two recognized strings, and compareBooleans
            // accepts only EQUALS.
            if(expectedValue == null && op == Operator.IS_TRUE) {
                return (Boolean) actualValue;
            }
            if (!(actualValue instanceof Boolean)) {
                return null;
            }
            if (!(expectedValue instanceof String)) {
                return null;
            }
            if (expectedValue.equals(strings[76])) {
                expectedValue = true;
            } else if (expectedValue.equals(strings[75])) {
                expectedValue = false;
            } else {
                Logger.error(tag, strings[73] + expectedValue);

                return null;
            }
            return compareBooleans((Boolean)actualValue, op, (Boolean)expectedValue);
        } else {
            return null;
        }
    }

    // EQUALS is the only operator supported for booleans; any other operator is logged and yields
    // null.
    private static Boolean compareBooleans(boolean lhs, Operator operator, boolean rhs) {
        Logger.verbose(tag, strings[35] + operatorName(operator) + strings[37] + lhs + strings[36] + rhs);

        if (operator == Operator.EQUALS) {
            return lhs == rhs;
        } else {
            Logger.error(tag, strings[34] + operator);
            return null;
        }
    }

    private static Boolean compareDoubles(double actualValue, Operator operator, double expectedValue) {
        Logger.verbose(TriggerCondition.tag, strings[89] + operatorName(operator) + strings[88] + actualValue + strings[87] + expectedValue);
        // Comparisons use a 1e-8 tolerance. For 0.1+0.2 (0.30000000000000004) against 0.3, diff is
        // about 5.6e-17, so EQUALS is true and GREATER_THAN false. For 3.000000001 against 3, diff
        // is 1e-9, so GREATER_THAN is false while GREATER_THAN_OR_EQUAL is true.
        double diff = actualValue - expectedValue;
        // Tolerance for floating-point comparisons.
        double epsilon = 1e-8;
        if (operator == Operator.EQUALS) {
            return Math.abs(diff) < epsilon;
        } else if (operator == Operator.NOT_EQUALS) {
            return Math.abs(diff) > epsilon;
        } else if (operator == Operator.GREATER_THAN) {
            return diff > epsilon;
        } else if (operator == Operator.GREATER_THAN_OR_EQUAL) {
            return diff > -epsilon;
        } else if (operator == Operator.LESS_THAN) {
            return diff < -epsilon;
        } else if (operator == Operator.LESS_THAN_OR_EQUAL) {
            return diff < epsilon;
        } else {
            // Operators outside the six numeric comparisons, such as IS_TRUE, yield null.
            return null;
        }
    }

    private static Boolean compareStrings(String actualValue, Operator operator,
            String expectedValue, boolean isVersion) {
        Logger.verbose(tag, strings[32] + operatorName(operator) + strings[31] + actualValue + strings[33] + expectedValue);

        // Regex operators are checked before the version split, so they apply the same way to
        // version and plain strings.
        if (operator == Operator.MATCHES_REGEX) {
            return matchesRegex(actualValue, expectedValue);
        }
        else if (operator == Operator.NOT_MATCHES_REGEX) {
            Boolean result = matchesRegex(actualValue, expectedValue);
            if (result == null) {
                return null;
            }
            else {
                return !result;
            }
        }
        else if (!isVersion) {
            // Plain strings support only EQUALS and NOT_EQUALS, compared after toLowerCase, so
            // "Beta" equals "beta". Ordering operators fall through to null.
            if (operator == Operator.EQUALS) {
                return actualValue.toLowerCase().equals(expectedValue.toLowerCase());
            }
            else if (operator == Operator.NOT_EQUALS) {
                return !actualValue.toLowerCase().equals(expectedValue.toLowerCase());
            }
            else {
                return null;
            }
        }
        else {
            // Version strings support all six comparisons through compareVersions. A component
            // that doesn't parse as an int throws NumberFormatException, which turns the result
            // into null.
            try {
                if (operator == Operator.EQUALS) {
                    return compareVersions(actualValue, expectedValue) == 0;
                }
                else if (operator == Operator.NOT_EQUALS) {
                    return compareVersions(actualValue, expectedValue) != 0;
                }
                else if (operator == Operator.GREATER_THAN) {
                    return compareVersions(actualValue, expectedValue) > 0;
                }
                else if (operator == Operator.GREATER_THAN_OR_EQUAL) {
                    return compareVersions(actualValue, expectedValue) >= 0;
                }
                else if (operator == Operator.LESS_THAN) {
                    return compareVersions(actualValue, expectedValue) < 0;
                }
                else if (operator == Operator.LESS_THAN_OR_EQUAL) {
                    return compareVersions(actualValue, expectedValue) <= 0;
                }
                else {
                    return null;
                }
            }
            catch (NumberFormatException e) {
                Logger.errorThrowable(tag, strings[30], e);
                return null;
            }
        }
    }

    private static Boolean matchesRegex(String actualValue, String regex) {
        try {
            // matches() requires the whole string to match, ignoring case, so regex "be" fails on
            // "Beta" while "be.*" succeeds. A malformed regex is logged and yields null.
            return Pattern.compile(regex, Pattern.CASE_INSENSITIVE).matcher(actualValue).matches();
        } catch(PatternSyntaxException e) {
            Logger.error(tag, strings[28] + regex);
            return null;
        }
    }

    // Recurses through compound children and skips null slots. Any other condition, including a
    // compound one with no children list, contributes its own resolved URL when that URL is
    // non-null and non-empty.
    private void collectGroupListUrls(Set<String> urls, TargetingSnapshot store) {
        if (value != null && type == ConditionType.COMPOUND) {
            for (TriggerCondition condition : (List<TriggerCondition>) value) {
                if (condition != null) {
                    condition.collectGroupListUrls(urls, store);
                }
                if(flag) {
                    return;
                }
            }
        } else {
            String url = resolveGroupListUrl(store);
            if (url != null && "".compareTo(url) != 0) {
                urls.add(url);
            }
        }
    }

    private String resolveGroupListUrl(TargetingSnapshot store) {
        try {
            // Only group-list sources yield a URL. The path selects a template from the snapshot
            // configuration, and a missing path or template throws ValidationException, which
            // aborts the whole collection in getGroupListUrls.
            if (!(source instanceof GroupListValueSource)) {
              return null;
            }
            final GroupListValueSource groupListSource = (GroupListValueSource) source;
            String path = groupListSource.getPath();
            String template = null;
            if(path != null) {
                template = (String) store.getConfiguration().getTemplates().get(path);
            }
            if(template == null) {
                throw new ValidationException(strings[86]);
            }
            // Returns null when any placeholder variable is missing, and collectGroupListUrls
            // skips that leaf.
            return substitutePlaceholders(template, store.getVariables(), store.getSnapshotId());
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    // Fills placeholders, then parses the result as a URL and appends the snapshot id as a query
    // parameter. A missing variable returns null before any URL parsing, and a malformed result
    // surfaces as MalformedURLException through sneakyThrow.
    public static String substitutePlaceholders(String rawUrlText, Map<String, Object> vars, int snapshotId) {
        String needsVars = substitutePlaceholders(rawUrlText, vars);
        if (needsVars == null) {
            return null;
        }

        try {
            final URL url = new URL(needsVars);
            return appendQueryParam(url, strings[29], Integer.toString(snapshotId)).toString();
        } catch(Throwable t) {
            throw sneakyThrow(t);
        }
    }

    static String substitutePlaceholders(String rawText, Map<String,Object> vars) {
        Pattern pattern = Pattern.compile(strings[16]);
        String text = rawText;
        Matcher matcher = pattern.matcher(text);
        // A pattern with no capturing group can't name a variable, so the text is returned
        // unchanged.
        if (matcher.groupCount() < 1) {
            return text;
        }

        while(matcher.find()) {
            String key = matcher.group(1);
            Object value = vars.get(key);
            // One missing variable voids the whole result instead of leaving an unfilled
            // placeholder in the URL.
            if(value == null) {
                return null;
            }
            try {
                // URL-encoding also turns $ and backslash into percent escapes, which matters
                // because replaceFirst would otherwise read them as group references or escapes.
                String encodedValue = URLEncoder.encode(value.toString(), strings[15]);
                // replaceFirst resets the matcher and rewrites the first match in the whole text;
                // matcher.start(0) afterwards still gives where that match began in the old text.
                text = matcher.replaceFirst(encodedValue);
                final int start = matcher.start(0) + encodedValue.length();
                // Scanning resumes just past the inserted value, so text coming from a variable is
                // never rescanned as a placeholder. For a match at index 10 replaced by "a%2Fb",
                // the search restarts at index 15.
                matcher = pattern.matcher(text);
                matcher.region(start, text.length());
            } catch(Throwable t) {
                throw sneakyThrow(t);
            }
            if(flag) {
                return text;
            }
        }

        return text;
    }

    // Builds a token from argPrefix, which is chosen by whether the URL already has a query, plus
    // the URL-encoded key and value. It appends that token to the URL's text and parses a new URL;
    // encoding or parse failures are rethrown unchecked.
    static URL appendQueryParam(URL url, String key, String val) {
        try {
            String query = "";
            String argPrefix = "";
            final String existingQuery = url.getQuery();
            if (existingQuery != null && existingQuery.length() != 0) {
                argPrefix = "";
            }
            else {
                argPrefix = "";
            }

            final String queryToken = argPrefix + URLEncoder.encode(key, strings[71]) + "" + URLEncoder.encode(val, strings[72]);
            query += queryToken;

            // Update URL
            return new URL(url.toString() + query);
        }
        catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    // Leaves that resolve to the same URL collapse into one entry. A ValidationException for a
    // missing template also propagates out of here.
    public Set<String> getGroupListUrls(TargetingSnapshot store) throws MalformedURLException, UnsupportedEncodingException {
        Set<String> urls = new HashSet<String>();
        collectGroupListUrls(urls, store);
        return urls;
    }

    // Each successive match of this pattern is taken as one numeric component of a version string.
    private static final Pattern versionPattern = Pattern.compile("");

    // Walks both strings' matches in step and parses each as an int, and a side that has run out
    // counts as 0. Components 1,2 against 1,2,0 therefore compare equal, and 1,10 against 1,9
    // returns 1 numerically. The loop ends once both sides are exhausted, and a non-integer match
    // throws NumberFormatException to the caller.
    static int compareVersions(String first, String second) {
        Matcher a = versionPattern.matcher(first);
        Matcher b = versionPattern.matcher(second);

        boolean hasMoreA = true;
        boolean hasMoreB = true;
        while (hasMoreA || hasMoreB) {
            hasMoreA = a.find();

            int left = 0;
            if (hasMoreA) {
                left = Integer.parseInt(a.group());
            }

            hasMoreB = b.find();
            int right = 0;
            if (hasMoreB) {
                right = Integer.parseInt(b.group());
            }
            if (left < right) {
                return -1;
            }
            if (left > right) {
                return 1;
            }
            if(flag) {
                break;
            }
        }
        return 0;
    }

    // The result is TRUE if any entry matches, otherwise null if any entry was unknown, otherwise
    // FALSE. NOT_IN_LIST negates a definite result, and null stays null. For actual "b" against
    // ["a", null, "B"]: "a" is false, null makes the result unknown, and "B" matches
    // case-insensitively, so IN_LIST gives TRUE and NOT_IN_LIST FALSE.
    private Boolean evaluateList(Object actualValue, boolean isVersion) {
        if (type != ConditionType.LIST) {
            throw new IllegalStateException();
        }

        if (value == null) {
            return null;
        }
        final List<Object> targetValues = (List<Object>) value;

        if (actualValue == null) {
            Logger.info(tag, strings[67] );
            return null;
        }

        Logger.verbose(tag, strings[64] + operatorName(operator) + strings[63] + actualValue + strings[62] + targetValues);
        Boolean result = Boolean.FALSE;
        for(Object targetValue : targetValues) {
            if(targetValue == null) {
                result = null;
                Logger.verbose(tag, strings[65] + actualValue + strings[60]);
                continue;
            }

            // Plain equals catches same-type matches directly, and compareValues handles the rest.
            // For example, Integer 3 against "3.0" fails equals but matches through double
            // coercion.
            if (actualValue.equals(targetValue)) {
                result = Boolean.TRUE;

                Logger.verbose(tag, strings[66] + actualValue + strings[61] + targetValue);
                if(!flag) {
                    break;
                }
            }

            Boolean valueResult = compareValues(actualValue, Operator.EQUALS, targetValue, isVersion);
            if(valueResult == null) {
                result = null;
                continue;
            } else if (valueResult) {
                result = Boolean.TRUE;
                if(!flag) {
                    break;
                }
            }
            if (flag) {
                break;
            }
        }
        if (result == null) {
            return null;
        }
        if (operator == Operator.NOT_IN_LIST)
            return !result;
        if (operator == Operator.IN_LIST)
            return result;
        // Only IN_LIST and NOT_IN_LIST are LIST operators; anything else yields null.
        return null;
    }

    // The actual value must be a Set. The result is TRUE when at least one operand element also
    // appears in it, so {"a","b"} against {"b","c"} shares "b" and gives TRUE, while an empty
    // operand always gives FALSE.
    private Boolean evaluateSet(Object actualValue) {
        if (type != ConditionType.SET) {
            throw new IllegalStateException();
        }

        if (value == null) {
            return null;
        }
        final Set<Object> targetValues = (Set<Object>) value;
        if (actualValue == null) {
            Logger.info(tag, strings[47] );
            return null;
        }

        Logger.verbose(tag, strings[50] + operatorName(operator) + strings[49] + actualValue + strings[48] + targetValues);
        Set<Object> actualValueSet = ((Set<Object>)actualValue);

        // Keep only the target values that also occur in the actual values
        Set<Object> common = new HashSet<Object>(targetValues);
        common.retainAll(actualValueSet);
        return !common.isEmpty();
    }

    // The actual value must be a List of maps. Each entry is wrapped in JsonValueMap and tested
    // with countMatching against the operand, and the first entry that passes returns TRUE. If
    // none pass, or the list is empty, the result is FALSE.
    private Boolean evaluateMap(Object actualValue) {
        if (type != ConditionType.MAP) {
            throw new IllegalStateException();
        }

        if(operator != Operator.ANY_MAP_MATCHES) {
            Logger.warning(tag, strings[42] + operator);
            return null;
        }

        if(value == null) {
            return null;
        }
        final Map<String, Object> targetValue = (Map<String, Object>) value;

        final List<Map<String,Object>> actualValues = (List<Map<String,Object>>) actualValue;
        if(actualValue == null) {
            Logger.info(tag, strings[41] );
            return null;
        }

        Logger.verbose(tag, strings[43] + operatorName(operator) + strings[44] + actualValue + strings[40] + targetValue);

        JsonValueMap target = new JsonValueMap(targetValue);

        // Compare each of the actual values
        for (Map<String,Object> actual : actualValues) {
            JsonValueMap entry = new JsonValueMap(actual);
            if (target.countMatching(entry, new ComparisonOptions()) >= 0) {
                return true;
            }
            if(flag) {
                break;
            }
        }

        return false;
    }

    private Boolean evaluateChildren(TargetingSnapshot store) {
        if (type != ConditionType.COMPOUND) {
            throw new IllegalStateException();
        }

        // A compound condition whose JSON had no children array, or an empty one, can't be
        // evaluated and yields null.
        if (value == null) {
            return null;
        }
        final List<TriggerCondition> conditions = (List<TriggerCondition>) value;
        if(conditions.size() < 1) {
            Logger.debug(tag, TriggerCondition.strings[23] );
            return null;
        }

        // Three-valued AND: FALSE beats unknown. Children TRUE, null, FALSE return FALSE at the
        // third child, while TRUE, null returns null, and all TRUE returns TRUE.
        if (operator == Operator.AND) {
            Boolean result = Boolean.TRUE;
            for (TriggerCondition condition : conditions) {
                if (condition == null) {
                    result = null;
                    continue;
                }
                Boolean conditionResult = condition.evaluate(store);
                if (conditionResult == null) {
                    result = null;
                    continue;
                } else if (!conditionResult) {
                    result = Boolean.FALSE;
                    if(!flag) {
                        return result;
                    }
                }
                if(flag) {
                    break;
                }
            }
            return result;
        } else if (operator == Operator.OR) {
            // Three-valued OR mirrors AND: TRUE beats unknown. Children null, TRUE return TRUE,
            // while FALSE, null returns null.
            Boolean result = Boolean.FALSE;
            for (TriggerCondition condition : conditions) {
                if (condition == null) {
                    result = null;
                    continue;
                }
                Boolean conditionResult = condition.evaluate(store);
                if (conditionResult == null) {
                    result = null;
                    continue;
                } else if (conditionResult) {
                    result = Boolean.TRUE;
                    if(!flag) {
                        return result;
                    }
                }
                if (flag) {
                    break;
                }
            }
            return result;
        } else if (operator == Operator.NOT) {
            // NOT needs exactly one child, and an unknown child stays unknown instead of being
            // negated.
            if(conditions.size() != 1) {
                Logger.error(tag, TriggerCondition.strings[22] );
                return null;
            }
            TriggerCondition condition = conditions.get(0);
            if(condition == null) {
                return null;
            }
            Boolean notResult = condition.evaluate(store);
            if (notResult == null) {
                return null;
            }
            return !notResult;
        } else if (operator == Operator.CANNOT_EVALUATE || operator == Operator.CAN_EVALUATE) {
            // With exactly one child the answer is always definite. CANNOT_EVALUATE is true when
            // the child slot is null or the child evaluates to null, for instance when its source
            // has no value, and CAN_EVALUATE is the exact opposite.
            if(conditions.size() != 1) {
                Logger.error(tag, TriggerCondition.strings[21] + operatorName(operator) + TriggerCondition.strings[24]);
                return null;
            }
            TriggerCondition condition = conditions.get(0);
            if(condition == null) {
                return operator == Operator.CANNOT_EVALUATE;
            }
            Boolean cond = condition.evaluate(store);
            if(cond == null) {
                return operator == Operator.CANNOT_EVALUATE;
            }
            return operator != Operator.CANNOT_EVALUATE;
        } else {
            return null;
        }
    }

    // A String operand names the custom attribute to check. IS_NULL holds both when the attribute
    // is absent and when it is stored as null, while IS_SET checks presence only, so one attribute
    // can be set and null at once. IS_OPERATOR tests the operand string itself as an operator
    // name, not an attribute's value.
    private Boolean evaluateAttribute(CustomAttributes attributes) {
        if(value != null && value instanceof String) {
            if (operator == Operator.IS_NULL) {
                return lookupValue((String) value, attributes) == null;
            }
            else if (operator == Operator.IS_NOT_NULL) {
                return lookupValue((String) value, attributes) != null;
            }
            else if (operator == Operator.IS_SET) {
                return hasAttribute((String) value, attributes);
            }
            else if (operator == Operator.IS_NOT_SET) {
                return !hasAttribute((String) value, attributes);
            }
            else if (operator == Operator.IS_OPERATOR) {
                return parseOperator((String) value) != Operator.UNRECOGNIZED;
            }
            else if (operator == Operator.IS_NOT_OPERATOR) {
                return parseOperator((String) value) == Operator.UNRECOGNIZED;
            }
            else {
                Logger.error(tag, strings[38] + operatorName(operator));
                return null;
            }
        }
        else {
            // With no string operand there is nothing to look up, so the negative operators hold
            // and the positive ones don't.
            if (operator == Operator.IS_NULL || operator == Operator.IS_NOT_SET || operator == Operator.IS_NOT_OPERATOR) {
                return true;
            }
            else if (operator == Operator.IS_NOT_NULL || operator == Operator.IS_SET ||
                    operator == Operator.IS_OPERATOR) {
                return false;
            }
            else {
                Logger.error(tag, strings[39] + operatorName(operator));
                return null;
            }
        }
    }

    // Only leaf types have a source value; other types throw IllegalStateException, which evaluate
    // and toJsonFor avoid by checking type first. A null source returns null without calling
    // onValueMissing.
    private Object resolveValue(TargetingSnapshot store) {
        if (type == ConditionType.VALUE || type == ConditionType.LIST || type == ConditionType.MAP || type == ConditionType.SET) {
            if (source == null) {
                return null;
            }
            Object value = source.getValue(store);
            if (value == null) {
                source.onValueMissing();
            }
            return value;
        } else {
            throw new IllegalStateException(strings[53]);
        }
    }

    // Returns null for an absent attribute, a stored null, or a RuntimeException from get, so
    // callers can't tell these three cases apart.
    private static Object lookupValue(String name, CustomAttributes custom) {
        if (!hasAttribute(name, custom)) {
            return null;
        }
        try {
            Object value = custom.get(name);
            if(value == null) {
                Logger.debug(tag, strings[68] + name);
            }
            return value;
        }
        catch (RuntimeException e) {
            Logger.errorThrowable(tag, strings[70] + name, e);
            Logger.debug(tag, strings[69] + name);
            return null;
        }
    }

    // Checks presence only, whatever the stored value; a miss is logged at debug level.
    private static boolean hasAttribute(String path, CustomAttributes custom) {
        final boolean result = custom.contains(path);
        if (!result) {
            Logger.debug(tag, strings[17] + path + strings[18]);
        }
        return result;
    }

    // Rethrows any throwable, including checked ones, without wrapping it.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // T is inferred as an unchecked type at each call site, and the cast is erased, so the
        // original throwable escapes without a throws clause. The RuntimeException return type
        // only lets callers write "throw sneakyThrow(t)" so the compiler sees that path end; the
        // method never actually returns.
        throw (T) thrown;
    }
}
