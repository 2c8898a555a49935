/*
 * Operations on one node of the mirrored view tree; ViewNodeFactory.create calls build on every
 * new node before handing it out.
 */
package com.apptimize;

import java.lang.reflect.Method;

public interface ViewTreeNode extends VariantSource {

    void attach(VariantSource node, Integer index);

    <S, T, V> void invoke(
            ViewProperty<S, T, V> binding, Method method);

    void rebuildChildren();

    void refreshState();

    void start();

    void stop();

    void freeze();

    void build();
}
