/*
 * Answers whether a value or a space exists, choosing one of three checks by which of the id and
 * name parameters are given. When tracing is on it logs the outcome, and it adds nothing to the
 * output document.
 */
package com.meltatra.xtl.core.tags;

import com.meltatra.dom.Document;
import com.meltatra.xtl.Spaces;
import com.meltatra.xtl.Trace;
import com.meltatra.xtl.XTL;
import com.meltatra.xtl.dom.XTLElement;

import org.w3c.dom.Element;

public class Present extends XTLElement {

    public boolean eval(Spaces spaces, Document newDoc, Element current) {
        String curName = current != null ? current.getNodeName() : "null";
        String id = getNamedParam("id", spaces, null);
        String name = getNamedParam("name", spaces, null);

        // With no id, the name is resolved through getNamedString, so the result is true exactly
        // when that lookup yields a non-null string.
        if (id == null) {
            String vstr = getNamedString(name, spaces, null);

            if (XTL.isTracing) {
                XTL.trace(Trace.EVAL,
                        (getTagName() + "[" + curName + "] " + name + " is " + (vstr != null ? "present"
                                : "not present")));
            }
            return (vstr != null);
        } else if (name == null) {
            boolean b = (spaces.getSpace(id) != null);
            if (XTL.isTracing) {
                XTL.trace(Trace.EVAL,
                        (getTagName() + "[" + curName + "] space " + id + " is " + (b ? "" : "not ") + "present"));
            }
            return b;
        } else {
            // With both, the entry name inside space id must hold a non-null value.
            boolean b = (spaces.getValue(id, name, null) != null);
            if (XTL.isTracing) {
                XTL.trace(Trace.EVAL,
                        (getTagName() + "[" + curName + "] " + id + "[" + name + "] is " + (b ? "" : "not ")
                                + "present"));
            }
            return b;
        }
    }

}
