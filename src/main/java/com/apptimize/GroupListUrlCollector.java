/*
 * During a depth-first walk of an experiment spec, gathers the group list URLs that trigger
 * conditions name, resolved against a TargetingSnapshot. For condition owners it reads both the
 * any-conditions and all-conditions lists; for feature flags it reads their triggers. All URLs go
 * into one set, which GroupListStore.collectUrls reads through getUrls after the walk. A condition
 * that throws a URL, encoding or validation exception is logged and makes accept return true;
 * every other node gives false.
 */
package com.apptimize;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

class GroupListUrlCollector extends BaseVisitor {
    /**
     * Accumulates across the whole walk. Being a set, it keeps a URL named by several conditions
     * only once.
     */
    private final Set<String> urls = new HashSet<>();
    private final TargetingSnapshot store;
    private static final String[] strings = {
            decode(""),
            decode(""),
            decode(""),
    };

    // XOR-decodes an obfuscated string literal
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 15;
                    break;
                case 1:
                    key = 124;
                    break;
                case 2:
                    key = 17;
                    break;
                case 3:
                    key = 47;
                    break;
                default:
                    key = 99;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        // Interning makes equal results share one String instance.
        return new String(chars).intern();
    }

    public GroupListUrlCollector(TargetingSnapshot store) {
        this.store = store;
    }

    /**
     * Returns the live set, not a copy, so it should be read after the walk ends.
     */
    static Set<String> getUrls(GroupListUrlCollector collector) {
        return collector.urls;
    }

    @SuppressWarnings({"unused", "unchecked"})
    @Override
    public boolean accept(Node element) {

        // When RequestRecord.debug is set, each list contributes only its first condition's URLs,
        // because both loops break after one pass.
        boolean flag = RequestRecord.debug;
        if (element instanceof ConditionOwner || element instanceof FeatureFlag) {
            try {
                List<TriggerCondition> conditions =
                        (element instanceof ConditionOwner) ?
                                ((ConditionOwner) element).getAnyConditions() :
                                ((FeatureFlag) element).getTriggers();

                for (TriggerCondition condition : conditions) {
                    urls.addAll(condition.getGroupListUrls(store));
                    if (flag)
                        break;
                }

                if (element instanceof ConditionOwner) {
                    for (TriggerCondition condition : ((ConditionOwner) element).getAllConditions()) {
                        urls.addAll(condition.getGroupListUrls(store));
                        if (flag)
                            break;
                    }
                }
                return false;
            } catch (MalformedURLException e) {
                Logger.warningThrowable(GroupListStore.TAG, strings[1], e);
            } catch (UnsupportedEncodingException e) {
                Logger.warningThrowable(GroupListStore.TAG, strings[0], e);
            } catch (ValidationException e) {
                Logger.warningThrowable(GroupListStore.TAG, strings[2], e);
            }
            // URLs added by conditions before the one that failed stay in the set even though true
            // is returned.
            return true;
        }
        // Nodes that are neither condition owners nor feature flags contribute nothing.
        return false;
    }
}
