package com.apptimize;

public class ChainLink extends BaseVisitor {

    protected Visitor left;
    protected Visitor right;

    public ChainLink(Visitor left, Visitor right) {
        this.left = left;
        this.right = right;
    }

    @Override
    public boolean accept(Node n) {
        boolean a = n.accept(left);
        boolean b = n.accept(right);
        return a || b;
    }
}
