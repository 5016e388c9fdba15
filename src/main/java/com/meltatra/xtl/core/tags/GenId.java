/*
 * Writes a newly generated identifier as text at this element's position in the output. The
 * "prefix" parameter, "id-" when absent, is passed to XTL.genId, and the returned string becomes a
 * text node under the current parent. The element always reports success, and any exception is
 * only logged.
 */
package com.meltatra.xtl.core.tags;

import com.meltatra.dom.Document;
import com.meltatra.xtl.Spaces;
import com.meltatra.xtl.Trace;
import com.meltatra.xtl.XTL;
import com.meltatra.xtl.dom.XTLElement;

import org.w3c.dom.Element;
import org.w3c.dom.Text;

/**
 * The <code>GenId</code> class implements the element found
 * within a page to generate a new
 * id generated using a prefix.
 *
 */

public class GenId extends XTLElement {

    /**
     * This method is called to eval the <code>XTLElement</code> in the 
     * context of a set of spaces. The call generates and adds the new
     * id to the new document.
     *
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
            // The default prefix "id-" applies only when the parameter is absent.
            String id = getNamedParam("prefix", spaces, "id-");

            if (XTL.isTracing)
                XTL.trace(Trace.EVAL, getTagName() + "[" + p + "] prefix=" + id);

            // The generated value is added as plain text, so it can sit inside surrounding page
            // text or attribute content.
            Text child  = newDoc.createTextNode(XTL.genId(id));
            addResult(newDoc, current, child);

        }
        catch (Exception ex) {
            XTL.log(ex, getTagName() + "[" + p + "]");
        }
        // True even after a logged exception, so a failed generation never makes an enclosing
        // condition fail.
        return true;
    }

}
