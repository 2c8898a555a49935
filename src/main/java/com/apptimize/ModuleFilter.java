package com.apptimize;

public class ModuleFilter extends BaseVisitor {
    private final RequestOptions matcher;

    public ModuleFilter(RequestOptions matcher) {
        this.matcher = matcher;
    }

    @Override
    public boolean matches(Node node) {
        for (Node child : node.children()) {
            if (child.matches(matcher)) {
                return true;
            }
        }
        return false;
    }
}
