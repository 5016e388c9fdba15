/*
 * Evaluates its child tags in order with the same spaces, output document and current element, and
 * stops at the first one that returns false. It returns true when every child succeeds or there
 * are no children, and false when a child fails or an exception occurs.
 */
package com.meltatra.xtl.core.tags;

import com.meltatra.xtl.Spaces;
import com.meltatra.xtl.Tag;
import com.meltatra.xtl.Trace;
import com.meltatra.xtl.XTL;
import com.meltatra.xtl.dom.XTLElement;

import java.util.Enumeration;

import org.w3c.dom.Element;

/**
 * Implements XTL 'and' element:
 * <xtl:and..>:= <xtl:element>*<xtl:element></xtl:and> <p>
 * Logical 'and' of multiple elements:
 * <pre><code>
 * &lt;xtl:and&gt;
 *   &lt;xtl:equals id="X" name="$(Y)" value="Z"/&gt;
 *   &lt;xtl:equals id="A" name="B" value="C"/&gt;
 * &lt;/xtl:and&gt;
 * </code>
 * 
 * <p>"and" returns true if all elements return 'true', and breaks out at
 * the first element which returns false.
 * 
 */
public class And extends XTLElement {

    /**
     * Evaluate child elements until 'false' is seen.
     * 
     * @return result of And operation.
     */
    public boolean eval(Spaces spaces, com.meltatra.dom.Document newDoc,
            Element current) {
        String p = (current != null) ? current.getNodeName() : "null";
        try {
            if (XTL.isTracing)
                XTL.trace(Trace.EVAL, getTagName() + "[" + p + "]"
                        + " children="
                        + ((children != null) ? Integer.toString(children
                                .size()) : ""));
            if (children != null) {
                Enumeration cs = children.elements();
                Tag tag;
                while (true) {
                    // Running out of children means none of them failed.
                    if (!cs.hasMoreElements())
                        return true;
                    tag = (Tag) cs.nextElement();
                    // Children after a failing one are never evaluated, so any output they would
                    // add is not produced.
                    if (!tag.eval(spaces, newDoc, current))
                        return false;
                }
            }
            return true;
        } catch (Exception ex) {
            XTL.log(ex, getTagName() + "[" + p + "]");
            // An exception, including one from a child that is not a Tag, is logged and counted as
            // false.
            return false;
        }
    }
}
