/*
 * Evaluates exactly one child per call, chosen by a counter kept as a string in the "local" space,
 * and advances the counter for the next call.
 */
package com.meltatra.xtl.core.tags;

import com.meltatra.xtl.Spaces;
import com.meltatra.xtl.Trace;
import com.meltatra.xtl.XTL;
import com.meltatra.xtl.dom.XTLElement;

import org.w3c.dom.Element;

/**
 * <xtl:cycle...>:= <xtl:element>*<xtl:element></xtl:cycle> <br>
 * Cycle through child elements. Keeps a counter in the "local" space under
 * 'id' (a generated id by default), which is incremented each time
 * &lt;xtl:cycle&gt; is invoked. The child evaluated is the counter modulo the
 * number of children. E.g., with three children ch0, ch1, ch2 invoked 5 times,
 * the following output will be generated:
 * ch0.ch1.ch2.ch0.ch1<br>
 * Normally this is useful for presentation of columnar data where alternate
 * rows are rendered in different colors.
 * 
 */
public class Cycle extends XTLElement {

    // generated default id for the cycle counter
    String cycleId;

    public Cycle() {
        super();
        // Each instance gets its own generated key, so separate cycle tags count independently
        // unless they share an explicit 'id'.
        cycleId = XTL.genId("cycler");
    }

    /**
     * Evaluate the children. Just increments the index into the array and
     * invokes the child.
     */
    public boolean eval(Spaces spaces, com.meltatra.dom.Document newDoc,
            Element current) {
        String p = (current != null) ? current.getNodeName() : "null";
        try {
            // With no children the tag returns true without touching the counter.
            if (children == null)
                return true;
            int sz = children.size();
            String id = getNamedParam("id", spaces, cycleId);
            // A missing counter starts at "0". A non-numeric stored value fails the parse, is
            // logged, and makes the tag return false.
            String cycleStr = spaces.getStringValue("local", id, "0");
            int cycle = Integer.parseInt(cycleStr);
            // With three children and a stored count of 4, this picks child 1 and stores "5".
            int x = cycle % sz;
            cycle++;
            spaces.setValue("local", id, Integer.toString(cycle));
            if (XTL.isTracing)
                XTL.trace(Trace.EVAL, getTagName() + "[" + p + "]"
                        + " " + id + "[" + cycle + "/" + x + "]");
            com.meltatra.xtl.dom.Element elem = (com.meltatra.xtl.dom.Element) children
                    .elementAt(x);
            elem.eval(spaces, newDoc, current);
            // The chosen child's result is ignored, and the tag reports true.
            return true;
        } catch (Exception ex) {
            XTL.log(ex, getTagName() + "[" + p + "]");
            return false;
        }
    }
}
