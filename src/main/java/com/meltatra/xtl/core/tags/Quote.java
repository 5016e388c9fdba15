/*
 * Renders a template's own markup as visible text. The template named by the name parameter, or by
 * default when name is absent, is loaded through XTL.getTemplate. Its root element's quote method
 * then writes into a new pre element appended to current. When the template cannot be loaded, a
 * text message is added instead.
 */
package com.meltatra.xtl.core.tags;

import com.meltatra.dom.Document;
import com.meltatra.xtl.Spaces;
import com.meltatra.xtl.Trace;
import com.meltatra.xtl.XTL;
import com.meltatra.xtl.core.spaces.BasicSpace;
import com.meltatra.xtl.dom.XTLElement;

import org.w3c.dom.Element;
import org.w3c.dom.Text;

public class Quote extends XTLElement {

    public boolean eval(Spaces spaces, Document newDoc, Element current) {
        String curName = current != null ? current.getNodeName() : "null";
        try {
            String name = getNamedParam("name", spaces, null);
            String defaultName = getNamedParam("default", spaces, null);

            if (XTL.isTracing) {
                XTL.trace(Trace.EVAL, (getTagName() + "[" + curName + "] name=" + name + ", default="
                        + defaultName));
            }

            if (name == null) {
                name = defaultName;
            }

            Document doc = XTL.getTemplate(name, spaces);

            if (doc != null) {
                Element elem;
                // The indents space holds incr as two spaces and current as empty, and it is added
                // to spaces before quote runs so it is present for the whole walk over the
                // template.
                BasicSpace sp = new BasicSpace();
                sp.setValue("incr", "  ");
                sp.setValue("current", "");
                spaces.addSpace("indents", sp);
                elem = newDoc.createElement("pre");
                current.appendChild(elem);
                // The leading newline text node starts the quoted markup on its own line inside
                // pre.
                elem.appendChild(newDoc.createTextNode("\n"));
                com.meltatra.xtl.dom.Element n = (com.meltatra.xtl.dom.Element) doc.getDocumentElement();
                return n.quote(spaces, newDoc, elem);
            } else {
                Text msgNode = newDoc.createTextNode("Failed to load template: " + name
                        + "! Either it is not present or it is malformed XML.");
                addResult(newDoc, current, msgNode);
            }
        } catch (Exception e) {
            // Exceptions, including a failed cast of the root element, are logged and the tag
            // still returns true.
            XTL.log(e, (getTagName() + "[" + curName + "]"));
        }
        return true;
    }

}
