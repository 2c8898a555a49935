package com.apptimize;

public class ModuleFilter extends BaseVisitor {
    private final Visitor matcher;

    public ModuleFilter(Visitor matcher) {
        this.matcher = matcher;
    }

    @Override
    public boolean accept(Node node) {
        for (Node child : node.getChildren()) {
            if (child.accept(matcher)) {
                return true;
            }
        }
        return false;
    }
}
