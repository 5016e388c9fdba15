/*
 * Writes one text node into the output at current: the value parameter, or the text from
 * evaluating the children when that is absent. One character can optionally be swapped and the
 * case changed. Exceptions are printed to the standard error stream, and the tag returns true in
 * every case.
 */
package com.meltatra.xtl.core.tags;

import com.meltatra.dom.Document;
import com.meltatra.xtl.Spaces;
import com.meltatra.xtl.Trace;
import com.meltatra.xtl.XTL;
import com.meltatra.xtl.dom.XTLElement;

import org.w3c.dom.Element;
import org.w3c.dom.Text;

public class Str extends XTLElement {
    public boolean eval(Spaces spaces, Document newDoc, Element current) {
        try {
            String curName = current != null ? current.getNodeName() : "null";

            String preserve = getNamedParam("preserve", spaces, "no");
            String subst = getNamedParam("subst", spaces, null);
            String target = getNamedParam("target", spaces, null);
            String value = getNamedParam("value", spaces, null);
            String kase = getNamedParam("case", spaces, null);

            if (XTL.isTracing) {
                XTL.trace(Trace.EVAL, (getTagName() + "[" + curName + "] preserve=" + preserve + ", case="
                        + kase));
            }

            if (value == null) {
                AttrValueElement n = new AttrValueElement();
                n.init(newDoc, "xtl:strvalue");
                boolean status = stepChildren(spaces, newDoc, n);
                if (status) {
                    // preserve defaults to no here, so getNodeValue receives true only when
                    // preserve is exactly yes.
                    value = n.getNodeValue(preserve.equals("yes"));
                }
            }

            // Children that failed leave no value: an empty text then, as xtl:attr-value does
            if (value == null)
                value = "";

            if (subst != null && subst.length() > 0 && target != null && target.length() > 0 && value != null
                    && value.length() > 0) {
                // Only the first character of target and of subst is used, and every occurrence is
                // replaced. Target _ with subst space turns a_b_c into a b c, while target ab
                // replaces only a.
                value = value.replace(target.charAt(0), subst.charAt(0));
            }

            // Only the exact words upper and lower are recognised, and the conversion uses the
            // JVM's default locale.
            if ("upper".equals(kase)) {
                value = value.toUpperCase();
            } else if ("lower".equals(kase)) {
                value = value.toLowerCase();
            }

            Text result = newDoc.createTextNode(value);

            if (XTL.isTracing) {
                XTL.trace(Trace.EVAL_DETAIL, (getTagName() + "[" + curName + "] result=" + result));
            }

            addResult(newDoc, current, result);

            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return true;
    }
}
