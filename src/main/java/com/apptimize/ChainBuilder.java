/*
 * Builds a chain of visitors. The left link pairs a step-entry visitor with the caller's visitor,
 * the right link pairs a child visitor with a step-exit visitor, and addStep collects steps in a
 * list that returns the builder.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.List;

public class ChainBuilder extends ChainLink {

    List<WalkStep<?,?>> steps;

    public ChainBuilder(Visitor visitor) {
        // The links are assigned after super because their visitors need this instance, which Java
        // does not allow to be passed in the super call.
        super(null, null);
        int flag = WalkStep.flag;
        this.steps = new ArrayList();
        this.left = new ChainLink(new StepEntryVisitor(this), visitor);
        this.right = new ChainLink(new ChildVisitor(this), new StepExitVisitor(this));
        if (HookHandler.state != 0) {
            flag++;
            WalkStep.flag = flag;
        }
    }

    public ChainBuilder addStep(WalkStep<?,?> step) {
        this.steps.add(step);
        return this;
    }
}
