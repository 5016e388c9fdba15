/*
 * Sets a named attribute on the current output element. Its value comes from the 'value' attribute
 * or, failing that, from the text the children write into a scratch AttrValueElement.
 */
package com.meltatra.xtl.core.tags;

import com.meltatra.xtl.Spaces;
import com.meltatra.xtl.Trace;
import com.meltatra.xtl.XTL;
import com.meltatra.xtl.dom.XTLElement;

import org.w3c.dom.Element;

/**
 * Implements XTL 'attribute' element:
 * &lt;xtl:attribute ...&gt; := &lt;xtl:element&gt;* &lt;/xtl:attribute&gt;
 * <p>
 * 
 * Sets an XML attribute in the current element. The children are evaluated to
 * set the value of the attribute, OR you can supply a 'value' attribute. When
 * evaluating children, the 'preserve' attribute indicates whether whitespace
 * should be preserved within the text nodes.
 *
 */
public class ConsAttribute extends XTLElement {

    /**
     * Evaluate the children, unless a 'value' is given, and set the result as
     * the attribute 'name' of the current element. Unless 'preserve' is 'yes',
     * whitespace is removed from the text.
     * 
     * @return false if no 'name' is given, otherwise the result of evaluating
     *         the children.
     */
    public boolean eval(Spaces spaces, com.meltatra.dom.Document newDoc,
            Element current) {
        try {
            String p = (current != null) ? current.getNodeName() : "null";
            String attrName = getNamedParam("name", spaces, null);
            String value = getNamedParam("value", spaces, null);
            // Whitespace is stripped by default here; only "yes" keeps it.
            String preserve = getNamedParam("preserve", spaces, "no");
            if (XTL.isTracing)
                XTL.trace(Trace.EVAL, getTagName() + "[" + p + "]"
                        + " name=" + attrName + ", preserve=" + preserve);
            // Without a name nothing is set and the tag fails.
            if (attrName == null)
                return false;
            AttrValueElement newElem = new AttrValueElement();
            newElem.init(newDoc, "xtl:attrvalue");
            boolean status = true;
            // A 'value' attribute takes precedence, and the children are then not evaluated at
            // all.
            if (value == null) {
                status = stepChildren(spaces, newDoc, newElem);
                if (status)
                    value = newElem.getNodeValue(preserve.equals("yes"));
            }
            // With no children, or with failing children, the attribute is still set, with an
            // empty value, and a failure is still returned.
            if (value == null)
                value = "";
            current.setAttribute(attrName, value);
            return status;
        } catch (Exception ex) {
            // A null current element throws at setAttribute and ends up here: logged, and the
            // tag fails.
            XTL.log(ex, getTagName());
            return false;
        }
    }
}
