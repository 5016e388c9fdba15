/*
 * Writes a tree as indented XML. pre tells xmlStart whether the node has children and adds two
 * spaces to the indent; post removes two spaces and calls xmlEnd, the latter only for nodes that have
 * children.
 */
package com.meltatra.dom;

import java.io.Writer;

public class XmlTraversal implements Traversal {

    static
        String leaderInc = "  ";

    Writer out;

    String leader = "";

    public XmlTraversal(Writer out) {
        this.out = out;
    }

    public
    void pre(Tree tree) {
        XmlView view=(XmlView) tree;

        view.xmlStart(out, leader, ((Node)tree).hasChildNodes());
        leader=leader + leaderInc;
    }

    public
    void post(Tree tree) {
        // Every node gives back its indent; nodes without children get no xmlEnd call here.
        if(leader.length() > 0)
            leader=leader.substring(2);
        if (((Node)tree).hasChildNodes()) {
            XmlView view=(XmlView) tree;
            view.xmlEnd(out, leader);
        }
    }

} // end class XmlTraversal
