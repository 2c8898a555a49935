/*
 * A tree element that accepts a Visitor, returning a boolean, and lists its children.
 */
package com.apptimize;

import java.util.List;

public interface Node {
    boolean accept(Visitor visitor);

    List<Node> getChildren();
}
