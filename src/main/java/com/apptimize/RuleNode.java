/*
 * insert goes down one key per level, keeping items at the node where the path ends and passing
 * deeper keys to the children; retain prunes nodes left from older generations.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.List;

// One level of a RuleTree: its scope key, the items of the rules ending here and the deeper levels.
// priority is the recordAll generation that last touched it.
class RuleNode {
    Integer priority;
    final JsonValueMap key;
    final List<JsonItem> items = new ArrayList<JsonItem>();
    final RuleTree children = RuleTree.empty();

    private RuleNode(JsonValueMap key) {
        this.key = key;
    }

    static RuleNode create(List<JsonValueMap> subPath, List<JsonItem> items, JsonValueMap key, int delta) {
        RuleNode node = new RuleNode(key);
        // Starting at index 0 stamps the new node with delta.
        node.insert(subPath, items, 0, delta);
        return node;
    }

    void insert(List<JsonValueMap> keyPath, List<JsonItem> newItems, int i, int delta) {
        // A new generation clears this node's items; within one generation inserts add up, so two
        // rules ending here with delta 3 keep both lists of items.
        if (priority == null || priority != delta) {
            items.clear();
        }
        priority = delta;
        if (i < keyPath.size()) {
            children.insert(keyPath, newItems, i, delta);
        } else {
            items.addAll(newItems);
        }
    }

    // Drops what the generation did not touch; false when nothing of this node is left.
    boolean retain(int version) {
        if (priority == null || priority != version) {
            return false;
        }
        children.retainMatching(version);
        return true;
    }
}
