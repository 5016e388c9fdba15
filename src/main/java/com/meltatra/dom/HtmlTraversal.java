/*
 * Writes a tree as indented markup. pre calls HtmlView.htmlStart and adds two spaces to the
 * indent, and post removes them before htmlEnd, so Node.traverse's depth-first order nests the
 * output.
 */
package com.meltatra.dom;

import java.io.Writer;

public class HtmlTraversal implements Traversal {

    static
        String leaderInc = "  ";

    Writer out;

    String leader = "";

    public HtmlTraversal(Writer out) {
        this.out = out;
    }

    public
    void pre(Tree tree) {
        HtmlView view=(HtmlView) tree;

        view.htmlStart(out, leader);
        leader=leader + leaderInc;
    }

    public
    void post(Tree tree) {
        HtmlView view=(HtmlView) tree;

        // Dropping two characters matches the two-space leaderInc; the length check keeps the root
        // level from failing.
        if(leader.length() > 0)
            leader=leader.substring(2);
        view.htmlEnd(out, leader);
    }

} // end class HtmlTraversal
