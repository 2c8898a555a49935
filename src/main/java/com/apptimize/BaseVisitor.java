/*
 * Adapts the typed Visitor interface so that a subclass handles every element kind in one
 * accept(Node). Each typed overload only upcasts its element and returns that result unchanged. A
 * subclass can still override a single overload to treat one kind differently.
 */
package com.apptimize;

// Funnels every typed accept into accept(Node)
public abstract class BaseVisitor implements Visitor {

    /**
     * The one method a subclass must write; its boolean becomes the result of every typed
     * overload.
     */
    public abstract boolean accept(Node node);

    @Override
    public boolean accept(ExperimentSpec element) {
        // The cast picks accept(Node), which avoids calling this same overload again.
        return accept((Node) element);
    }

    @Override
    public boolean accept(TapEvent element) {
        return accept((Node) element);
    }

    @Override
    public boolean accept(RuleSet element) {
        return accept((Node) element);
    }

    @Override
    public boolean accept(Action element) {
        return accept((Node) element);
    }

    @Override
    public boolean accept(TestDefinition element) {
        return accept((Node) element);
    }

    @Override
    public boolean accept(Variant element) {
        return accept((Node) element);
    }

    @Override
    public boolean accept(ViewOverride element) {
        return accept((Node) element);
    }

    @Override
    public boolean accept(FeatureFlag element) {
        return accept((Node) element);
    }
}
