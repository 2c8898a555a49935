package com.apptimize;

public class GuardedBinder extends BaseSubscriber {
    public GuardedBinder(Visitor v) {
        super(v, null);
        this.filter = new ModuleFilter(this);
    }
}
