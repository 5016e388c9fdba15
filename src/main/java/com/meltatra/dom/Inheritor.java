/*
 * Callback Node.inherit applies once per ancestor of a node.
 */
package com.meltatra.dom;

public interface Inheritor {

    // inherit attributes from 'up' to 'down'
    public void inherit(Node up, Node down);
}
