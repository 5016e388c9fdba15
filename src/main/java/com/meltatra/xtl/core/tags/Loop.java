/*
 * Runs the element's children as a counting loop. The "start" and "limit" parameters are parsed as
 * integers, and a Looping listing is built over that range with the "name" parameter as its marker
 * id and the current spaces. XTLElement.forAll then evaluates the children for each step. Values
 * that do not parse stay 0, and an exception makes the element return false.
 */
package com.meltatra.xtl.core.tags;

import com.meltatra.dom.Document;
import com.meltatra.xtl.Listing;
import com.meltatra.xtl.Spaces;
import com.meltatra.xtl.Trace;
import com.meltatra.xtl.XTL;
import com.meltatra.xtl.core.spaces.Looping;
import com.meltatra.xtl.dom.XTLElement;

import org.w3c.dom.Element;

/**
 * The <code>Loop</code> class implements the boolean loop
 * element found within a page.
 *
 * @see XTLElement#forAll
 * @see Spaces
 */

public class Loop extends XTLElement {

    /**
     * This method is called to eval the <code>XTLElement</code> in the 
     * context of a set of spaces.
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
	    String start = this.getNamedParam("start", spaces, null);
	    String limit = this.getNamedParam("limit", spaces, null);
	    String markID = this.getNamedParam("name", spaces, null);

            if (XTL.isTracing)
                XTL.trace(Trace.EVAL, getTagName() + "[" + p + "] from " + start
				+ " to " + limit + " into '" + markID  + "'");


	    // Both parses share one try block. If start fails to parse, both values stay 0. If only
	    // limit fails, start keeps its value: start "3" with limit "ten" gives 3 and 0.
	    int ilimit=0, istart=0;
	    try {
		istart = Integer.parseInt(start);
		ilimit = Integer.parseInt(limit);
	    }
	    catch (Exception nfex) {
	    }

	    // Looping receives the spaces so it can publish the loop position under markID for the
	    // children.
	    Listing list = new Looping(istart, ilimit, markID, spaces);

            boolean res;
 	    // forAll evaluates the children once per step, and its result becomes this element's
 	    // result.
 	    res = this.forAll(list, spaces, newDoc, current);

            return res;
        }
        catch (Exception ex) {
            XTL.log(ex, getTagName() + "[" + p + "]");
        }

        return false;
    }

}
