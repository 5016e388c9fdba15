/*
 * Live view of a node's children: each call reads the base node's list at that moment, so later
 * inserts and removals show through without copying.
 */
package com.meltatra.dom;

import java.io.Serializable;

public class NodeList implements org.w3c.dom.NodeList, Serializable {

    Node base=null;

    NodeList(Node base) {
        this.base=base;
    }

    public
    int getLength() {
        return base.numChildren();
    }

    public
    org.w3c.dom.Node item(int i) {
        return base.item(i);
    }

} // end class NodeList
