/*
 * A chain builder whose accept hooks for rule sets and view overrides return true for every
 * instance they get.
 */
package com.apptimize;

// A ChainBuilder that walks past RuleSets and ViewOverrides without entering them
final class RuleSetSkippingChainBuilder extends ChainBuilder {
	
    RuleSetSkippingChainBuilder(final Visitor v) {
        super(v);
    }
    
    @Override
    public boolean accept(final RuleSet ruleSet) {
        return true;
    }
    
    @Override
    public boolean accept(final ViewOverride viewOverride) {
        return true;
    }
	
}
