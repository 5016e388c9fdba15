/*
 * Writes text as a text node at the current output element, URL-encoding it when the type is http.
 * The text comes from the 'value' attribute or, without one, from the output the children write
 * into a scratch AttrValueElement.
 */
package com.meltatra.xtl.core.tags;

import com.meltatra.xtl.Spaces;
import com.meltatra.xtl.Trace;
import com.meltatra.xtl.XTL;
import com.meltatra.xtl.dom.XTLElement;
import com.meltatra.xtl.ldap.Util;

import org.w3c.dom.Element;

/**
 * Implements XTL 'enc' element: <xtl:enc...> := <xtl:element> <br>
 * Outputs contents in accordance to the requested encoding 'type'. The
 * default is 'http', which URL-encodes the text; any other type outputs the
 * text unchanged. The text is taken from the 'value' attribute or, if that is
 * missing, from the text output of the children, with whitespace removed
 * unless 'preserve' is 'yes'. Some samples:
 * <xtl:enc value="this!?=" type="http"/>
 * <xtl:enc type="http">
 * 		<xtl:if .../>
 * 	...
 * </xtl:enc>
 */
public class Enc extends XTLElement {

    public Enc() {
        super();
    }

    /**
     * Evaluate encoding.
     * 
     * @return true always.
     */
    public boolean eval(Spaces spaces, com.meltatra.dom.Document newDoc,
            Element current) {
        String p = (current != null) ? current.getNodeName() : "null";
        try {
            // The type check below ignores case, so "HTTP" also encodes; any other type leaves the
            // text unchanged.
            String type = getNamedParam("type", spaces, "http");
	    String preserve = getNamedParam("preserve", spaces, "no");
            String s = getNamedParam("value", spaces, null);
            if (XTL.isTracing) {
                XTL.trace(Trace.EVAL, getTagName() + "[" + p + "]"
                        + " type=" + type);
	    }
	    // Without a 'value', encode the output of the children
	    if (s == null) {
		// Put the child info into an encval 
		AttrValueElement newElem = new AttrValueElement();
		newElem.init(newDoc, "xtl:encvalue");
		// The children's result is not checked, and whatever text they produced is used.
		stepChildren(spaces, newDoc, newElem);
		// ...and pull out the content of the AttrValueElement
		// We'll collapse whitespace unless asked not to.
		s = newElem.getNodeValue(preserve.equals("yes"));
            }
            if (type.equalsIgnoreCase("http")) {
                s = Util.URLencode(s, Util.httpScheme);
            }
            // When the text ends up null, no node is added.
            if (s != null) {
                org.w3c.dom.Text result = newDoc.createTextNode(s);
                addResult(newDoc, current, result);
            }
            return true;
        } catch (Exception ex) {
            // Errors are logged and reported as true.
            XTL.log(ex, getTagName() + "[" + p + "]");
            return true;
        }
    }
}
