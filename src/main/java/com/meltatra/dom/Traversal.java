/*
 * Callbacks Node.traverse calls before and after visiting a node's children.
 */
package com.meltatra.dom;

public interface Traversal {

    // pre Element
    public void pre(Tree tree);
    // post Element
    public void post(Tree tree);
}
