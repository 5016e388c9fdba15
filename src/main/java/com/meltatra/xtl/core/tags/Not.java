/*
 * Returns the logical negation of the first child's result. That child is cast to Tag and
 * evaluated with the same spaces and output parent, so any output it writes stays in the page.
 * Other children are ignored. An element with no children, or one whose evaluation throws, returns
 * false.
 */
package com.meltatra.xtl.core.tags;

import com.meltatra.dom.Document;
import com.meltatra.xtl.Spaces;
import com.meltatra.xtl.Tag;
import com.meltatra.xtl.Trace;
import com.meltatra.xtl.XTL;
import com.meltatra.xtl.dom.XTLElement;

import org.w3c.dom.Element;

/**
 * The <code>Not</code> class implements the logica not
 * operator (!) found within a page.
 *
 */

public class Not extends XTLElement {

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

            if (children != null) {
                if (XTL.isTracing) XTL.trace(Trace.EVAL, getTagName() + "[" + p + "]"
                                                      + " children=" + children.size());

                // Only the first child counts. An empty children vector or a first child that is
                // not a Tag (such as text) throws, and the handler below returns false.
                Tag child = (Tag)children.elementAt(0);
                boolean bb = child.eval(spaces, newDoc, current);
                return !bb;
            }
            if (XTL.isTracing) XTL.trace(Trace.EVAL, getTagName() + "[" + p + "] empty NOT");
        }
        catch (Exception ex) {
            XTL.log(ex, getTagName() + "[" + p + "]");
        }
        // Reached both when there are no children and after a logged exception.
        return false;
    }

}
