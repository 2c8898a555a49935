/*
 * Orders rule nodes for RuleTree.rankMatches.
 */
package com.apptimize;

import java.util.Comparator;
import java.util.Map;

// Best match first: higher score, then the newer generation.
class ScoreComparator implements Comparator<RuleNode> {
    final RuleTree set;
    private final Map<RuleNode, Integer> scores;

    ScoreComparator(RuleTree set, Map<RuleNode, Integer> scores) {
        this.set = set;
        this.scores = scores;
    }

    @Override
    public int compare(RuleNode a, RuleNode b) {
        // Both nodes need a score in the map. Example: scores 5 and 3 put the 5 first, and equal
        // scores put priority 7 before priority 4.
        int byScore = scores.get(b).compareTo(scores.get(a));
        return byScore != 0 ? byScore : Integer.compare(b.priority, a.priority);
    }
}
