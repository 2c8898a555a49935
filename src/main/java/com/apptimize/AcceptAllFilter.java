package com.apptimize;

final class AcceptAllFilter extends ChainBuilder {
	
    AcceptAllFilter(final Visitor v) {
        super(v);
    }
    
    @Override
    public boolean accept(final RuleSet ruleSet) {
        return true;
    }
    
    @Override
    public boolean accept(final FormSpec formSpec) {
        return true;
    }
	
}
