/*
 * Stores, clears or removes data in a space, with the action chosen by which parameters and
 * children are present. id defaults to local, and the value comes from the value parameter or from
 * evaluating the children. The return value reports whether the store happened; a missing target
 * space, a missing name or an exception gives false.
 */
package com.meltatra.xtl.core.tags;

import com.meltatra.dom.Document;
import com.meltatra.xtl.Space;
import com.meltatra.xtl.Spaces;
import com.meltatra.xtl.Trace;
import com.meltatra.xtl.XTL;
import com.meltatra.xtl.dom.XTLElement;

import org.w3c.dom.Element;

public class Set extends XTLElement {

    public boolean eval(Spaces spaces, Document newDoc, Element current) {
        String curName = current != null ? current.getNodeName() : "null";
        try {
            String id = getNamedParam("id", spaces, "local");
            String name = getNamedParam("name", spaces, null);
            String value = getNamedParam("value", spaces, null);
            String preserve = getNamedParam("preserve", spaces, "no");

            // Removing the whole space needs all four conditions: no name, name reported as
            // defaulted by paramIsDefaulted, no value and no children. For example, a bare tag
            // with only id="x" removes space x.
            if ((name == null) && paramIsDefaulted("name") && (value == null)
                    && ((children == null) || (children.size() == 0))) {
                spaces.removeSpace(id);
                if (XTL.isTracing) {
                    XTL.trace(Trace.EVAL, (getTagName() + "[" + curName + "] SPACE REMOVED !!! " + id));
                }
                return true;
            }

            Space sp = spaces.getSpace(id);
            if ((sp == null) || (name == null)) {
                if (XTL.isTracing) {
                    XTL.trace(Trace.EVAL, (getTagName() + "[" + curName + "] cannot set " + id + "{" + sp + "}["
                            + name + "]"));
                }
                return false;
            }

            // This is the same empty case but with a name, so the single entry is set to null
            // instead of the space being removed.
            if ((value == null) && ((children == null) || (children.size() == 0))) {
                if (XTL.isTracing) {
                    XTL.trace(Trace.EVAL, (getTagName() + "[" + curName + "] removing '" + name + "' from '"
                            + id + "'"));
                }
                sp.setValue(name, null);
                return true;
            }

            boolean status = true;

            // preserve defaults to no here, so getNodeValue receives true only when preserve is
            // exactly yes. If child evaluation fails, nothing is stored, the failure is logged and
            // false is returned.
            if (value == null) {
                AttrValueElement n = new AttrValueElement();
                n.init(newDoc, "xtl:attrvalue");
                status = stepChildren(spaces, newDoc, n);
                if (status) {
                    value = n.getNodeValue(preserve.equals("yes"));
                }
            }

            if (status) {
                sp.setValue(name, value);
                if (XTL.isTracing) {
                    XTL.trace(Trace.EVAL, (getTagName() + "[" + curName + "] " + id + "[" + name + "] <= "
                            + value + " with preserve=" + preserve));
                }
            } else {
                XTL.log((getTagName() + "encountered an error evaluating value for " + id + "[" + name + "]"));
            }

            return status;
        } catch (Exception e) {
            XTL.log(e, (getTagName() + "[" + curName + "]"));
        }
        return false;
    }
}
