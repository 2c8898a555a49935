/*
 * Combines two visitors: each node is passed to left and then to right, both calls always run, and
 * the result is true if either returned true.
 */
package com.apptimize;

public class ChainLink extends BaseVisitor {

    protected Visitor left;
    protected Visitor right;

    public ChainLink(Visitor left, Visitor right) {
        this.left = left;
        this.right = right;
    }

    @Override
    public boolean accept(Node node) {
        boolean leftResult = node.accept(left);
        boolean rightResult = node.accept(right);
        return leftResult || rightResult;
    }
}
