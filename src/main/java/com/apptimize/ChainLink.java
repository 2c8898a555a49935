package com.apptimize;

public class ChainLink extends VisitableNode {

    protected Visitor left;
    protected Visitor right;

    public ChainLink(Visitor left, Visitor right) {
        this.left = left;
        this.right = right;
    }

    @Override
    public void accept(Node n) {
        n.accept(left);
        n.accept(right);
    }
}
