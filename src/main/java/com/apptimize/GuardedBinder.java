package com.apptimize;

public class GuardedBinder extends ChainLink {
    public GuardedBinder(Visitor v) {
        super(v, null);
        this.right = new ModuleFilter(this);
    }
}
