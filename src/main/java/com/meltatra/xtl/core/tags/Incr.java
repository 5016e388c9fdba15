/*
 * Adds an integer step to a value stored in spaces under an id and a name, and stores the sum back
 * as a string. The id defaults to "local", the step ("inc") defaults to "1", and a missing stored
 * value reads as "0". Numbers that fail to parse fall back to defaults instead of failing. False
 * is returned only when an exception reaches the outer handler.
 */
package com.meltatra.xtl.core.tags;

import com.meltatra.dom.Document;
import com.meltatra.xtl.Spaces;
import com.meltatra.xtl.Trace;
import com.meltatra.xtl.XTL;
import com.meltatra.xtl.dom.XTLElement;

import org.w3c.dom.Element;

/**
 * The <code>Incr</code> class implements a
 * element found within a page to incremen the value
 * associated with an id and name.
 */

public class Incr extends XTLElement {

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

            String id = getNamedParam("id", spaces, "local");
            String name = getNamedParam("name", spaces, null);
            String sinc = getNamedParam("inc", spaces, "1");
            String val = null;
            // The current value is read as a string, with "0" when nothing is stored yet.
            if (id != null)
                val = spaces.getStringValue(id, name, "0");
            else
                val = getNamedString(name, spaces, "0");

            if (XTL.isTracing)
                XTL.trace(Trace.EVAL, getTagName() + "[" + p + "] " + id + "[" + name + "]{" + val + "} += " + sinc);

            int inc = 1;
            int iv = 0;
            // Each parse has its own try block. If "inc" is not a number, inc stays 1, so "7" with
            // inc "x" yields "8". If only val fails, "abc" with inc "5" yields "5".
            try {
                inc = Integer.parseInt(sinc);
            }
            catch (Exception noE) { }
            try {
                iv = Integer.parseInt(val);
            }
            catch (Exception noE) { }

            // This is plain int addition, so 2147483647 plus 1 wraps to -2147483648.
            val = Integer.toString(iv+=inc);
            // The sum is stored under the same id and name it was read from, replacing the old
            // value.
            spaces.setValue(id, name, val);
        }
        catch (Exception ex) {
            XTL.log(ex, getTagName() + "[" + p + "]");
            return false;
        }
        return true;
    }

}
