/*
 * Adds a new, empty BasicSpace to the environment, registered under the "id" and "level"
 * parameters. Elements evaluated later can then store and read values in it. The element always
 * reports success and only logs exceptions.
 */
package com.meltatra.xtl.core.tags;

import com.meltatra.dom.Document;
import com.meltatra.xtl.Spaces;
import com.meltatra.xtl.Trace;
import com.meltatra.xtl.XTL;
import com.meltatra.xtl.core.spaces.BasicSpace;
import com.meltatra.xtl.dom.XTLElement;

import org.w3c.dom.Element;

/**
 * The <code>NewSpace</code> class is the XTL element class that implements the NewSpace operator
 *
 * The <code>NewSpace</code> operator is a way to add a new
 * <code>Spaces</code> object to the current environment. The scope
 * of this <code>Spaces</code> object is determined by the
 * nesting level clause as well as the <code>Spaces</code> class
 *
 * @see Spaces
 * @see BasicSpace
 *
 */
public class NewSpace extends XTLElement {

/**
 * This method is called to eval the <code>XTLElement</code> in the
 * context of a set of spaces.
 */

public boolean
eval(Spaces spaces, Document newDoc, Element current) {
    String p = (current != null) ? current.getNodeName() : "null";
	    
    try {
	String id  = this.getNamedParam("id", spaces, null);
	String clevel  = this.getNamedParam("level", spaces, null);

	if (XTL.isTracing)
	    XTL.trace(Trace.EVAL, getTagName() + "[" + p + "] id=" + id + ", level=" + clevel);

	// With null spaces nothing is added, and the element still returns true.
	if (spaces != null)
	    spaces.addSpace(clevel, id, new BasicSpace());

	return true;
    }
    catch (Exception ex) {
	XTL.log(ex, getTagName() + "[" + p + "]");
    }
	    
    // True even after a logged exception, so a failed registration never fails an enclosing
    // condition.
    return true;
}

}
