/*
 * Implements a conditional with three parts taken from the element's children. The first XTL
 * Element child is the test, the next one is the then branch, and an optional third is the else
 * branch. Text and other non-element children between them are skipped. The three scans share one
 * index, so each search resumes after the previous match. The test is evaluated into the same
 * output parent as the branches, so anything it writes stays in the page. The result is the chosen
 * branch's result; it is true when the test fails and there is no else, and false when the test or
 * the then part is missing or an exception occurs.
 */
package com.meltatra.xtl.core.tags;

import com.meltatra.dom.Document;
import com.meltatra.xtl.Spaces;
import com.meltatra.xtl.Trace;
import com.meltatra.xtl.XTL;
import com.meltatra.xtl.dom.XTLElement;

import org.w3c.dom.Element;

/**
 * The <code>If</code> class implements the boolean conditional
 * element found within a page.
 *
 */

public class If extends XTLElement {

    /**
     * This method is called to eval the <code>XTLElement</code> in the 
     * context of a set of spaces.
     * @param spaces the spaces which define the enironment
     * for this evaluation
     * @param newDoc the new document being created
     * @param current the parent of the element being added (recursively).
     * If <code> current</code> is null, then the element being created
     * is a top level node.
     *
     * @return a boolean indicating the status of the eval. If false, then
     * the step condition is considered to have failed, otherwise true.
     */



    public boolean
    eval(Spaces spaces, Document newDoc, Element current) {
        String p = (current != null) ? current.getNodeName() : "null";
        try {
            if (XTL.isTracing)
                XTL.trace(Trace.EVAL, getTagName() + "[" + p + "] children=" +
                    ((children != null) ? Integer.toString(children.size()) : ""));

            // An element with no children counts as success.
            if (children == null)
                return true;

            com.meltatra.xtl.dom.Element boolPart = null;
            com.meltatra.xtl.dom.Element thenPart = null;
            com.meltatra.xtl.dom.Element elsePart = null;

            // Each scan steps idx past its match before breaking, so the next scan starts on the
            // following child.
            int idx = 0;
            for (idx = 0; idx < children.size(); idx++) {
                if (children.elementAt(idx) instanceof com.meltatra.xtl.dom.Element) {
                    boolPart = (com.meltatra.xtl.dom.Element)children.elementAt(idx);
                    idx++;
                    break;
                }
            }
            for (; idx < children.size(); idx++) {
                if (children.elementAt(idx) instanceof com.meltatra.xtl.dom.Element) {
                    thenPart = (com.meltatra.xtl.dom.Element)children.elementAt(idx);
                    idx++;
                    break;
                }
            }
            // A missing then part fails the element before the else part is searched for.
            if (boolPart == null || thenPart == null)
                return false;

            // Any element children after the third are never evaluated.
            for (; idx < children.size(); idx++) {
                if (children.elementAt(idx) instanceof com.meltatra.xtl.dom.Element) {
                    elsePart = (com.meltatra.xtl.dom.Element)children.elementAt(idx);
                    idx++;
                    break;
                }
            }

            // Example: with children [text, A, text, B, C], A at index 1 is the test, B at index 3
            // is the then part and C at index 4 is the else part.
            boolean bb = boolPart.eval(spaces, newDoc, current);
            if (bb) {
                return thenPart.eval(spaces, newDoc, current);
            }
            if (elsePart != null) {
                return elsePart.eval(spaces, newDoc, current);
            }
            // The test was false and there is no else part: this still counts as success.
            return true;
        }
        catch (Exception ex) {
            XTL.log(ex, getTagName() + "[" + p + "]");
        }
        return false;
    }

}
