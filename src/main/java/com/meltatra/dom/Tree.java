/*
 * Contract for nodes that support depth-first traversal and inheritance from ancestors.
 */
package com.meltatra.dom;

public interface Tree {
    
    public void traverse(Traversal traversal);

    public void inherit(Inheritor inheritor);
}
