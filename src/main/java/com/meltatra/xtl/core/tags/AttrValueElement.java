/*
 * Serves as a scratch target that other tags evaluate into, so that getNodeValue can read their
 * output back as one string.
 */
package com.meltatra.xtl.core.tags;

import com.meltatra.dom.Node;
import com.meltatra.xtl.Spaces;
import com.meltatra.xtl.dom.XTLElement;

import java.util.Enumeration;

import org.w3c.dom.Element;

/**
 * Fake element used to collect the text output of other tags, e.g. for
 * "comment", "attribute", etc. The text of its children is returned by
 * getNodeValue().
 */
public class AttrValueElement extends XTLElement {

    public AttrValueElement() {
        super();
    }

    public boolean eval(Spaces spaces, com.meltatra.dom.Document newDoc,
            Element current) {
        // Evaluating it does nothing; it only gathers children.
        return true;
    }

    public String getNodeValue() {
        return getNodeValue(false);
    }

    public String getNodeValue(boolean preserveAll) {
        // Without children the result is null, not an empty string.
        if (children == null)
            return null;
        StringBuffer result = new StringBuffer(256);
        Node child;
        String s;
        Enumeration e = children.elements();
        while (e.hasMoreElements()) {
            child = (Node) e.nextElement();
            s = child.getNodeValue();
            // Unless preserveAll is set, every whitespace character is dropped, not just
            // collapsed: children "a b" and " c" give "abc", or "a b c" when whitespace is
            // preserved.
            if (s != null && s.length() > 0)
                if (preserveAll)
                    result.append(s);
                else
                    for (int i = 0; i < s.length(); i++)
                        if (!Character.isWhitespace(s.charAt(i)))
                            result.append(s.charAt(i));
        }
        if (preserveAll)
            return result.toString();
        return result.toString().trim();
    }
}
