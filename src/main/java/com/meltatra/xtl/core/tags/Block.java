/*
 * Evaluates all of its child tags in order through stepChildren and always reports true, so it
 * groups tags without affecting the outcome of an enclosing test.
 */
package com.meltatra.xtl.core.tags;

import com.meltatra.xtl.Spaces;
import com.meltatra.xtl.Trace;
import com.meltatra.xtl.XTL;
import com.meltatra.xtl.dom.XTLElement;

import org.w3c.dom.Element;

/**
 * Implements XTL 'block' element:
 * <xtl:block..>:= <xtl:element>*<xtl:element></xtl:block> <p>
 * Does nothing except evaluate children. Allows &lt;blah&gt; elements to be arranged
 * under one element:
 * <pre><code>
 * &lt;xtl:block&gt;
 *   &lt;xtl:set name="X"&gt;&lt;xtl:value name="Y"&gt;Z&lt;/xtl:value&gt;&lt;/xtl:set&gt;
 *   &lt;xtl:set name="A"&gt;&lt;xtl:value name="B"&gt;C&lt;/xtl:value&gt;&lt;/xtl:set&gt;
 * &lt;/xtl:block&gt;
 * </code>
 * 
 * <p>
 * "block" always returns 'true'. Can arrange a collection of
 * tags within a block behind the conditional test(s):
 * <pre><code>
 * &lt;xtl:if&gt;&lt;xtl:element...&gt;&lt;xtl:block&gt;
 *   &lt;!-- stuff contingent on 'if' tests --&gt;
 * &lt;/xtl:block&gt;
 * </code>
 * 
 */
public class Block extends XTLElement {

    /**
     * Evaluate all children of this element.
     * 
     * @return true always.
     */
    public boolean eval(Spaces spaces, com.meltatra.dom.Document newDoc,
            Element current) {
        String p = (current != null) ? current.getNodeName() : "null";
        try {
            if (children == null) {
                if (XTL.isTracing)
                    XTL.trace(Trace.EVAL, getTagName() + "[" + p + "]"
                            + " empty block");
                return true;
            }
            if (XTL.isTracing)
                XTL.trace(Trace.EVAL, getTagName() + "[" + p + "]"
                        + " evaluating " + children.size() + " child elements");
            // The result of stepChildren is ignored, so a failing child does not change what this
            // returns.
            stepChildren(spaces, newDoc, current);
            return true;
        } catch (Exception ex) {
            // Exceptions are logged and still reported as true, so an enclosing and keeps
            // evaluating past this block.
            XTL.log(ex, getTagName() + "[" + p + "]");
            return true;
        }
    }
}
