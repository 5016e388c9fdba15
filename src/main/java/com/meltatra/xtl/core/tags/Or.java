/*
 * Computes a short-circuit OR over the children in document order. Each child is cast to Tag and
 * evaluated with the same spaces and output parent, and the first true result ends the loop.
 * Children after it are never evaluated and write nothing. Output from the children already
 * evaluated stays in the page. No children, all false, or an exception all give false.
 */
package com.meltatra.xtl.core.tags;

import com.meltatra.dom.Document;
import com.meltatra.xtl.Spaces;
import com.meltatra.xtl.Tag;
import com.meltatra.xtl.Trace;
import com.meltatra.xtl.XTL;
import com.meltatra.xtl.dom.XTLElement;

import java.util.Enumeration;

import org.w3c.dom.Element;

/**
 * The <code>Or</code> class implements the boolean or
 * operator found within a page.
 *
 */

public class Or extends XTLElement {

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
     * @return a boolean indicating the status of the eval. If true, then
     * the step condition is considered to have succceded, otherwise false.
     */

    public boolean
    eval(Spaces spaces, Document newDoc, Element current) {
        String p = (current != null) ? current.getNodeName() : "null";
        try {
            if (XTL.isTracing)
                XTL.trace(Trace.EVAL, getTagName() + "[" + p + "] children=" +
                    ((children != null) ? Integer.toString(children.size()) : ""));

            if (children != null) {
                Enumeration e = children.elements();
                while (e.hasMoreElements()) {
                    // A child that is not a Tag (such as a text node) throws here. That ends the
                    // loop, and the element returns false after logging.
                    Tag child = (Tag)e.nextElement();
                    boolean bb = child.eval(spaces, newDoc, current);
                    if (bb)
                        return true;
                }
            }
        }
        catch (Exception ex) {
            XTL.log(ex, getTagName() + "[" + p + "]");
        }
        // Reached when every child was false, when there are no children, or after a logged
        // exception.
        return false;
    }

}
