/*
 * Supplies a Visitor whose eight accept overloads all return true, so subclasses override only the
 * element types they handle and inherit this pass-through for the rest.
 */
package com.apptimize;

public class AcceptAllVisitor implements Visitor {

    @Override
    public boolean accept(ExperimentSpec element) {
        return true;
    }

    @Override
    public boolean accept(TapEvent element) {
        return true;
    }

    @Override
    public boolean accept(RuleSet element) {
        return true;
    }

    @Override
    public boolean accept(Action element) {
        return true;
    }

    @Override
    public boolean accept(TestDefinition element) {
        return true;
    }

    /**
     * BindingTracker overrides this overload and returns its result through super.accept, so the
     * walk goes on past each variant.
     */
    @Override
    public boolean accept(Variant element) {
        return true;
    }

    @Override
    public boolean accept(ViewOverride element) {
        return true;
    }

    @Override
    public boolean accept(FeatureFlag element) {
        return true;
    }
}
