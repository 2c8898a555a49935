/*
 * Exercises condition evaluation against one fixed TargetingSnapshot, with results read as
 * three-valued: true, false, or null when a condition cannot be decided. Single conditions are
 * created through the private TriggerCondition constructor by cond() and evaluated directly.
 * Compound operators take lists of such conditions as their value. ConditionEvaluator is driven by
 * enter and leave calls on ConditionOwner nodes. The last test pushes an Action of TestDefinitions
 * through a ChainBuilder holding the evaluator, a forced-id limiter and an identity transformer.
 * Every test builds its own snapshot through store(), so no state is shared between tests.
 */
package com.apptimize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TargetingTest {

    // The wire names of operators and all JSON keys are hidden, so conditions are built through their constructor
    static TriggerCondition cond(Operator op, ValueSource source, Object value) throws Exception {
        // The parameter types must match the constructor exactly; if its signature changes, this
        // throws NoSuchMethodException and every test fails.
        Constructor<TriggerCondition> c = TriggerCondition.class.getDeclaredConstructor(
                ConditionType.class, ValueSource.class, Operator.class, Object.class, AppContext.class);
        // The constructor is not public, so without setAccessible newInstance throws
        // IllegalAccessException.
        c.setAccessible(true);
        // The condition type is derived from the operator by typeOf, and the AppContext argument
        // is always null, so no condition here has a context.
        return c.newInstance(TriggerCondition.typeOf(op), source, op, value, null);
    }

    /**
     * Reads the arguments as key, value, key, value. An odd count throws at kv[i + 1], a
     * non-String key throws ClassCastException, and a repeated key keeps the later value.
     */
    static Map<String, Object> map(Object... kv) {
        Map<String, Object> m = new HashMap<>();
        for (int i = 0; i < kv.length; i += 2) {
            m.put((String) kv[i], kv[i + 1]);
        }
        return m;
    }

    /**
     * Builds the snapshot that all tests read. Its data is: custom attributes plan and broken; age
     * 30 as an Integer, city Paris and score "7.5" as a String; osVersion 14.1; flag beta true;
     * and one variant entry with test t1 and variant a.
     */
    static TargetingSnapshot store() {
        final Map<String, Object> custom = map("plan", "gold", "broken", "x");
        CustomAttributes attributes = new CustomAttributes() {
            @Override
            public Map<String, Object> getAttributes() {
                return custom;
            }

            @Override
            public Object get(String key) {
                // getAttributes still lists broken while get throws for it, so the key exists but
                // cannot be read; compoundAndAttributeOperators expects IS_NULL on broken to be
                // true.
                if (key.equals("broken")) {
                    throw new IllegalStateException();
                }
                return custom.get(key);
            }
        };
        Map<String, Boolean> flags = new HashMap<>();
        flags.put("beta", true);
        List<Map<String, Object>> variants = new ArrayList<>();
        variants.add(map("test", "t1", "variant", "a"));
        return new TargetingSnapshot(attributes, map("age", 30, "city", "Paris", "score", "7.5"),
                map("osVersion", "14.1"), flags, variants, new HashMap<String, Set<String>>(), null, 3);
    }

    /**
     * A ValueSource whose value is always the given set, whatever the snapshot, so INTERSECTS can
     * be fed any set, null included; isVersion is false and writeTo writes nothing.
     */
    static ValueSource setSource(final Set<String> set) {
        return new ValueSource() {
            public void writeTo(JSONObject json) {
            }

            public boolean isVersion(TargetingSnapshot store) {
                return false;
            }

            public Object getValue(TargetingSnapshot store) {
                return set;
            }
        };
    }

    @Test
    public void valueOperatorsCompareNumbersStringsRegexAndBooleans() throws Exception {
        TargetingSnapshot s = store();
        NumberValueSource age = new NumberValueSource("age");
        // age holds the Integer 30, so 30 > 18 is true. In the next line the String "29.5" is read
        // as a number, and 30 <= 29.5 is false.
        assertEquals(true, cond(Operator.GREATER_THAN, age, 18).evaluate(s));
        assertEquals(false, cond(Operator.LESS_THAN_OR_EQUAL, age, "29.5").evaluate(s));
        // The stored String "7.5" equals the Number 7.5, so the comparison crosses types in the
        // other direction too.
        assertEquals(true, cond(Operator.EQUALS, new StringValueSource("score"), 7.5).evaluate(s));
        // A missing key, or a null expected value, gives null rather than false.
        assertNull(cond(Operator.EQUALS, new NumberValueSource("missing"), 1).evaluate(s));
        assertNull(cond(Operator.EQUALS, age, null).evaluate(s));

        StringValueSource city = new StringValueSource("city");
        // String equality is expected to ignore case: Paris equals PARIS.
        assertEquals(true, cond(Operator.EQUALS, city, "PARIS").evaluate(s));
        assertEquals(true, cond(Operator.NOT_EQUALS, city, "Rome").evaluate(s));
        // Ordering operators give null on plain strings instead of comparing them.
        assertNull(cond(Operator.GREATER_THAN, city, "A").evaluate(s));
        // p.r.* matching Paris shows that regex matching also ignores case; par.* matches, so
        // NOT_MATCHES_REGEX is false.
        assertEquals(true, cond(Operator.MATCHES_REGEX, city, "p.r.*").evaluate(s));
        assertEquals(false, cond(Operator.NOT_MATCHES_REGEX, city, "par.*").evaluate(s));
        // A pattern that does not compile gives null instead of throwing.
        assertNull(cond(Operator.MATCHES_REGEX, city, "(").evaluate(s));
        // device properties compare as versions; the version pattern is a hidden string, so this cannot evaluate
        assertNull(cond(Operator.GREATER_THAN, new StringValueSource("osVersion"), "13").evaluate(s));

        BooleanValueSource beta = new BooleanValueSource("beta");
        // IS_TRUE takes no value and beta is true. An absent flag (off) gives null, and so does
        // EQUALS between a boolean and the String yes.
        assertEquals(true, cond(Operator.IS_TRUE, beta, null).evaluate(s));
        assertNull(cond(Operator.IS_TRUE, new BooleanValueSource("off"), null).evaluate(s));
        assertNull(cond(Operator.EQUALS, beta, "yes").evaluate(s));
    }

    @Test
    public void listSetAndMapOperators() throws Exception {
        TargetingSnapshot s = store();
        StringValueSource city = new StringValueSource("city");
        // List membership uses the same case-blind equality, so paris finds Paris.
        assertEquals(true, cond(Operator.IN_LIST, city, Arrays.asList("Rome", "paris")).evaluate(s));
        assertEquals(false, cond(Operator.IN_LIST, city, Arrays.asList("Rome", "Oslo")).evaluate(s));
        assertEquals(true, cond(Operator.NOT_IN_LIST, city, Arrays.asList("Rome")).evaluate(s));
        // A null element makes the result unknown only when nothing matches: Rome plus null gives
        // null, while null plus Paris is true because Paris matches.
        assertNull(cond(Operator.IN_LIST, city, Arrays.asList("Rome", null)).evaluate(s));
        assertEquals(true, cond(Operator.IN_LIST, city, Arrays.asList(null, "Paris")).evaluate(s));

        ValueSource groups = setSource(new HashSet<>(Arrays.asList("u1", "u2")));
        // INTERSECTS is true when the sets share an element (u2), false when they share none, and
        // null when the source set is null.
        assertEquals(true, cond(Operator.INTERSECTS, groups, new HashSet<>(Arrays.asList("u2", "u9"))).evaluate(s));
        assertEquals(false, cond(Operator.INTERSECTS, groups, new HashSet<>(Arrays.asList("u9"))).evaluate(s));
        assertNull(cond(Operator.INTERSECTS, setSource(null), new HashSet<>(Arrays.asList("u9"))).evaluate(s));

        // Reads the variant list from store(), which holds the one entry test=t1, variant=a.
        VariantListValueSource variants = new VariantListValueSource("variants", null);
        // ANY_MAP_MATCHES needs some entry holding every pair of the given map: test=t1 alone
        // matches, adding variant=b does not, and a null map gives null.
        assertEquals(true, cond(Operator.ANY_MAP_MATCHES, variants, map("test", "t1")).evaluate(s));
        assertEquals(false, cond(Operator.ANY_MAP_MATCHES, variants, map("test", "t1", "variant", "b")).evaluate(s));
        assertNull(cond(Operator.ANY_MAP_MATCHES, variants, null).evaluate(s));
    }

    @Test
    public void compoundAndAttributeOperators() throws Exception {
        TargetingSnapshot s = store();
        TriggerCondition yes = cond(Operator.IS_TRUE, new BooleanValueSource("beta"), null);
        TriggerCondition no = cond(Operator.EQUALS, new StringValueSource("city"), "Rome");
        TriggerCondition unknown = cond(Operator.EQUALS, new StringValueSource("nothing"), "x");
        // A single false member makes AND false even beside an unknown one; with only true and
        // unknown members, as in the next line, the result is null.
        assertEquals(false, cond(Operator.AND, null, Arrays.asList(yes, unknown, no)).evaluate(s));
        assertNull(cond(Operator.AND, null, Arrays.asList(yes, unknown)).evaluate(s));
        // OR is true once any member is true, even after an unknown one; a false member plus a
        // null member gives null.
        assertEquals(true, cond(Operator.OR, null, Arrays.asList(unknown, yes)).evaluate(s));
        assertNull(cond(Operator.OR, null, Arrays.asList(no, null)).evaluate(s));
        // NOT inverts one condition, keeps null for an unknown one, and gives null when handed two
        // conditions.
        assertEquals(true, cond(Operator.NOT, null, Collections.singletonList(no)).evaluate(s));
        assertNull(cond(Operator.NOT, null, Collections.singletonList(unknown)).evaluate(s));
        assertNull(cond(Operator.NOT, null, Arrays.asList(yes, no)).evaluate(s));
        // These two operators turn an unknown result into a definite true or false.
        assertEquals(true, cond(Operator.CANNOT_EVALUATE, null, Collections.singletonList(unknown)).evaluate(s));
        assertEquals(false, cond(Operator.CAN_EVALUATE, null, Collections.singletonList(unknown)).evaluate(s));

        // Attribute operators take the attribute name as their value: plan exists, other does not,
        // and broken, whose read throws, counts as null; IS_NOT_SET with no name is true.
        assertEquals(true, cond(Operator.IS_SET, null, "plan").evaluate(s));
        assertEquals(false, cond(Operator.IS_NOT_NULL, null, "other").evaluate(s));
        assertEquals(true, cond(Operator.IS_NULL, null, "broken").evaluate(s));
        assertEquals(true, cond(Operator.IS_NOT_SET, null, null).evaluate(s));
        // operator names are hidden strings: no name is recognised
        assertEquals(false, cond(Operator.IS_OPERATOR, null, "and").evaluate(s));
        // A condition parsed from an empty JSON object with no context evaluates to null.
        assertNull(TriggerCondition.fromJson(new JSONObject(), null).evaluate(s));
    }

    /**
     * Only the id, the name and the two condition lists vary; the definition has no variants.
     */
    static TestDefinition test(long id, String name, List<TriggerCondition> any, List<TriggerCondition> all) {
        return new TestDefinition(new AnyConditions(any), new AllConditions(all), id, null, name, null, "",
                new ArrayList<Variant>(), null, 1, 1);
    }

    /**
     * A ConditionOwner exposing fixed lists, which is all ConditionEvaluator reads on enter.
     */
    static ConditionOwner node(final List<TriggerCondition> any, final List<TriggerCondition> all) {
        return new ConditionOwner() {
            public List<TriggerCondition> getAnyConditions() {
                return any;
            }

            public List<TriggerCondition> getAllConditions() {
                return all;
            }
        };
    }

    @Test
    public void conditionEvaluatorCombinesAnyAndAllLists() throws Exception {
        TriggerCondition yes = cond(Operator.IS_TRUE, new BooleanValueSource("beta"), null);
        TriggerCondition no = cond(Operator.IS_SET, null, "other");
        TriggerCondition unknown = cond(Operator.IS_TRUE, new BooleanValueSource("off"), null);
        List<TriggerCondition> none = Collections.emptyList();
        // enter calls nest. After three enters, three leaves bring isSampled back to false.
        ConditionEvaluator e = new ConditionEvaluator(store());

        // With an all list of yes and unknown, the test expects the level to be sampled but not
        // visible.
        e.enter(node(none, Arrays.asList(yes, unknown)));
        assertTrue(e.isSampled());
        assertFalse(e.isVisible());
        e.enter(node(none, Arrays.asList(yes)));
        assertTrue(e.isSampled());
        // The all list holds only no, so sampling drops even though the any list contains yes;
        // isActive stays true.
        e.enter(node(Arrays.asList(no, yes), Arrays.asList(no)));
        assertFalse(e.isSampled());
        assertTrue(e.isActive());
        // leave is given nodes with null lists; the three calls pair with the three enters above.
        e.leave(node(null, null));
        e.leave(node(null, null));
        e.leave(node(null, null));
        assertFalse(e.isSampled());
        // An empty any list and a null all list give a level that is visible but not sampled.
        e.enter(node(none, null));
        assertFalse(e.isSampled());
        assertTrue(e.isVisible());
    }

    @Test
    public void eligibleTestStepsDropFailedTargetingAndKeepForcedIds() throws Exception {
        TriggerCondition yes = cond(Operator.IS_TRUE, new BooleanValueSource("beta"), null);
        TriggerCondition no = cond(Operator.IS_SET, null, "other");
        List<TriggerCondition> none = Collections.emptyList();
        // Test 1 fails its all list and test 2 passes. Test 3 fails both of its lists and is the
        // id forced in the second pass.
        Action action = new Action(Arrays.asList(
                test(1, "failed", none, Arrays.asList(no)),
                test(2, "targeted", none, Arrays.asList(yes)),
                test(3, "forced", Arrays.asList(no), Arrays.asList(no))));

        // Runs once with no forced ids and once with id 3 forced. Each pass builds a new
        // evaluator, limiter and chain, so nothing carries over between passes.
        for (Set<Long> forced : Arrays.<Set<Long>>asList(new HashSet<Long>(), new HashSet<>(Arrays.asList(3L)))) {
            ConditionEvaluator evaluator = new ConditionEvaluator(store());
            LongSetCondition limiter = new LongSetCondition(forced);
            IdentityTestDefinitionTransformer current = new IdentityTestDefinitionTransformer();
            NameCollector names = new NameCollector(evaluator, limiter);
            // The evaluator is added before the limiter and the identity transformer, and
            // NameCollector is given both the evaluator and the limiter to record which names got
            // through.
            action.accept(new ChainBuilder(names).addStep(evaluator).addStep(limiter).addStep(current));
            // With no forced ids only targeted is collected; with 3 forced only forced is, so a
            // forced id takes the place of targeting instead of adding to it.
            assertEquals(forced.isEmpty() ? Collections.singleton("targeted") : Collections.singleton("forced"),
                    names.getNames());
            assertNull(current.getValue());
        }
    }
}
