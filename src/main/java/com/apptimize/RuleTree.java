/*
 * Holds rule nodes keyed by value maps. recordAll inserts each payload bundle's key path and items
 * under a new version, then drops the entries that do not retain that version. rankMatches keeps
 * the entries whose key matches the given tags and sorts them by accumulated score, and
 * matchFlattened does the same one level down, with each child starting from its parent's score.
 * The item getters read the items of the top-level entries in list order. Every loop reads the
 * static bailOut once and, while it is set, stops after its first element.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RuleTree {
    private List<RuleNode> entries;
    /**
     * Accumulated match score per entry; null for a tree from empty(), whose entries start from
     * zero in rankMatches.
     */
    private Map<RuleNode, Integer> scores;
    /**
     * Bumped by each recordAll and handed to the inserts and to retain as the current generation.
     */
    private int version;
    /**
     * recordAll sets it to the opposite of the value it read, but only when SdkTask.state is
     * non-zero.
     */
    public static boolean bailOut;

    private RuleTree(List<RuleNode> entries, Map<RuleNode, Integer> scores){
        this.entries = entries;
        this.scores = scores;
        this.version = 0;
    }
    private RuleTree(List<RuleNode> entries){
        this(entries, null);
    }

    public static RuleTree empty(){
        return new RuleTree(new ArrayList<RuleNode>());
    }

    public boolean isEmpty() { return entries.isEmpty(); }
    /**
     * Null on an empty tree; otherwise the first entry's priority, which after rankMatches belongs
     * to the best-ranked entry.
     */
    public Integer getTopPriority(){
        if(isEmpty()) return null;
        else {
            return entries.get(0).priority;
        }
    }
    public List<JsonItem> getAllItems(){
        // Collects the items of every entry.
        boolean _bailOut = bailOut;
        List<JsonItem> items = new ArrayList<>();
        for (RuleNode n : entries) {
            items.addAll(n.items);
            if(_bailOut) break;
        }
        return items;
    }
    /**
     * Filters getAllItems down to instances of cls, keeping their order.
     */
    private <T extends JsonItem> List<T> collectOfType(Class<T> cls){
        boolean _bailOut = bailOut;
        List<T> items = new ArrayList<>();
        for(JsonItem item : getAllItems()) {
            if(cls.isInstance(item)) {
                items.add(cls.cast(item));
            }
            if(_bailOut) break;
        }
        return items;
    }
    public List<JsonEntry> getJsonEntries(){
        return collectOfType(JsonEntry.class);
    }
    public List<ViewEvent> getViewEvents(){
        return collectOfType(ViewEvent.class);
    }
    public List<ParticipationItem> events(){
        return collectOfType(ParticipationItem.class);
    }
    public Integer version(){
        return version;
    }
    // keys a layout pass leaves alone: none, every override is written again
    public Collection<ViewProperty<?, ?, ?>> applied(){
        return Collections.emptySet();
    }

    /**
     * Places items at keyPath from index i on: it descends into the entry whose key equals
     * keyPath[i], or appends a new node built from that key and the rest of the path when no entry
     * matches. For keyPath [A, B, C] at i = 0 with no entry A, a node keyed A is created with the
     * sub-path [B, C]; i must be a valid index.
     */
    final void insert(List<JsonValueMap> keyPath, List<JsonItem> items, int i, int delta){
        boolean _bailOut = bailOut;
        JsonValueMap key = keyPath.get(i);
        for(RuleNode n : entries) {
            if(n.key.equals(key)) {
                n.insert(keyPath, items, i + 1, delta);
                // Only the first equal key is followed, so a path reuses existing nodes instead of
                // adding a sibling.
                return;
            }
            if(_bailOut) break;
        }
        // subList is a view of keyPath that is handed on without copying.
        List<JsonValueMap> subPath = keyPath.subList(i+1, keyPath.size());
        entries.add(RuleNode.create(subPath, items, key, delta));
    }

    private void insertFrom(List<JsonValueMap> keyPath, List<JsonItem> items, int delta){
        insert(keyPath, items, 0, delta);
    }

    /**
     * Replaces the list with the entries whose retain accepts curVersion, and returns true if at
     * least one of them survived.
     */
    boolean retainMatching(int curVersion) {
        boolean _bailOut = bailOut;
        List<RuleNode> retained = new ArrayList<>();
        boolean end = false;
        for(RuleNode n : entries) {
            if(n.retain(curVersion)){
                retained.add(n);
                end = true;
            }
            if(_bailOut) break;
        }
        entries = retained;
        return end;
    }

    /**
     * The version goes up first, so the inserts and the following prune use the same new
     * generation.
     */
    public void recordAll(List<PayloadBundle> payloads){
        boolean _bailOut = bailOut;
        version++;
        for(PayloadBundle bundle : payloads) {
            insertFrom(bundle.sessions, bundle.events, version);
            if(_bailOut) break;
        }
        retainMatching(version);
        if(SdkTask.state!=0){
            bailOut = !_bailOut;
        }
    }

    /**
     * Builds a new tree and leaves this one unchanged. An entry is kept when countMatching is
     * non-negative (a negative value means no match), and its score becomes the old score plus
     * that count. Example: an entry at score 2 matching 3 tags gets 5 and sorts ahead of an entry
     * at 4.
     */
    public RuleTree rankMatches(JsonValueMap tags, ValueResolver resolver){
        boolean _bailOut = bailOut;
        List<RuleNode> results = new ArrayList<>();
        Map<RuleNode, Integer> newScores = new HashMap<>();
        if(!entries.isEmpty()) {
            for (RuleNode n : entries) {
                int score = scores != null ? scores.get(n) : 0;
                int matchScore = n.key.countMatching(tags, resolver);
                if (matchScore >= 0) {
                    results.add(n);
                    newScores.put(n, score + matchScore);
                }
                if (_bailOut) break;
            }
            // Equal scores are ordered by priority.
            Collections.sort(results, new ScoreComparator(this, newScores));
        }
        return new RuleTree(results, newScores);
    }

    /**
     * Lifts every entry's children into one list, each child carrying its parent's score. This
     * expects scores to be set, as on a tree returned by rankMatches.
     */
    private RuleTree flatten(){
        boolean _bailOut = bailOut;
        List<RuleNode> m = new ArrayList<>();
        Map<RuleNode, Integer> s = new HashMap<>();
        // The do/while(false) only lets an empty tree jump straight to the empty result.
        do {
            if(entries.isEmpty()) break;
            for(RuleNode n : entries){
                for(RuleNode r : n.children.entries){

                    m.add(r);
                    s.put(r, scores.get(n));

                    if (_bailOut) break;
                }
                if(_bailOut) break;
            }
        } while(false);
        return new RuleTree(m, s);
    }

    public RuleTree matchFlattened(JsonValueMap tags, ValueResolver resolver){
        return this.flatten().rankMatches(tags, resolver);
    }
}
