/*
 * Each node class's accept passes itself, as ViewOverride.accept does, so the compiler picks the
 * overload for that exact type.
 */
package com.apptimize;

// Typed double dispatch over the metadata nodes; true = stop
public interface Visitor {
    boolean accept(ExperimentSpec element);
    boolean accept(TapEvent element);
    boolean accept(RuleSet element);
    boolean accept(Action element);
    boolean accept(TestDefinition element);
    boolean accept(Variant element);
    boolean accept(ViewOverride element);
    boolean accept(FeatureFlag element);
}
