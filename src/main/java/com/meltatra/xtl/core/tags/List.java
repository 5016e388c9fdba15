/*
 * Repeats the element's children once for each entry of a listing held in the current spaces. The
 * id, name and prefix parameters select the listing, and NullListing.NULL stands in when none is
 * found. The listing is registered as a space under the "list-id" label so that expressions in the
 * children can refer to it. XTLElement.forAll then drives the iteration. Without a "list-id",
 * doExcept handles the element instead. The result is that of forAll or doExcept, and false when
 * an exception is logged.
 */
package com.meltatra.xtl.core.tags;

import com.meltatra.dom.Document;
import com.meltatra.xtl.Listing;
import com.meltatra.xtl.Spaces;
import com.meltatra.xtl.Trace;
import com.meltatra.xtl.XTL;
import com.meltatra.xtl.core.spaces.NullListing;
import com.meltatra.xtl.dom.XTLElement;

import org.w3c.dom.Element;

/**
 * The <code>List</code> class implements a looping
element found within a page. This element has children
which are evaluated once for each element in a list
found within the current set of spaces.
 *
 * @see Spaces
 */

public class List extends XTLElement {


    /**
     * This method is called to eval the <code>XTLElement</code> in the 
     * context of a set of spaces.  It looks for a listing
     * with the given id and name, and makes the listing
     * available as a space named by the "list-id" parameter.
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

            String id     = getNamedParam("id", spaces, null);
            String name   = getNamedParam("name", spaces, null);
            String slabel = getNamedParam("list-id", spaces, null);
            String prefix = getNamedParam("prefix", spaces, null);

            if (XTL.isTracing)
                XTL.trace(Trace.EVAL, getTagName() + "[" + p + "]"
                                               + " id=" + id
                                               + ", name=" + name
                                               + ", list-id=" + slabel
                                               + ", prefix=" + prefix);

            // "list-id" is required, because the listing cannot be exposed without a label.
            if (slabel == null) {
                return doExcept(spaces, newDoc, current);
            }

            // NullListing.NULL is the fallback, so a missing listing still yields a listing object
            // for the loop rather than null.
            Listing listing = spaces.getListing(id, name, prefix, NullListing.NULL);
            // The space must be added before forAll runs so that the label resolves while the
            // children are evaluated.
            spaces.addSpace(slabel, listing);

            if (XTL.isTracing)
                XTL.trace(Trace.EVAL_DETAIL, getTagName() + "[" + p + "] added " + listing + " to " + spaces
                      + " with name '" + slabel + "'");

            boolean res;

            // forAll evaluates the children once per listing entry, and its result becomes this
            // element's result.
            res = this.forAll(listing, spaces, newDoc, current);
            return res;
        }
        catch (Exception ex) {
            XTL.log(ex, getTagName() + "[" + p + "]");
        }

        // Only reached after an exception has been logged.
        return false;
    }

}
