package com.apptimize;

import java.util.ArrayList;
import java.util.List;

public class ChainBuilder extends ChainLink {

    List<Rules<?,?>> listeners;

    public ChainBuilder(Visitor listener) {
        super(null, null);
        int flag = Rules.flag;
        this.listeners = new ArrayList();
        this.left = new ChainLink(new ChainHandler(this), listener);
        this.right = new ChainLink(new Listener(this), new ChainAdapter(this));
        if (HookHandler.state != 0) {
            flag++;
            Rules.flag = flag;
        }
    }

    public ChainBuilder addStep(Rules<?,?> step) {
        this.listeners.add(step);
        return this;
    }
}
