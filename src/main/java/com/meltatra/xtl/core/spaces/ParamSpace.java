/*
 * Holds a request's parameters: a String, a String[] of repeated values or a BlobSpace for an
 * uploaded file, by name. A listing walks the parameter names through ParamListing.
 */
package com.meltatra.xtl.core.spaces;

import com.meltatra.xtl.Listing;
import com.meltatra.xtl.Spaces;

public class ParamSpace extends BasicSpace {

    public Listing getListing(String name, Listing dflt) {
	if (name == null)
	    return new ParamListing(this, space.keys());
	return super.getListing(name, dflt);
    }

    public Listing getListing(String name, String prefix, Listing dflt) {
	if (name == null)
	    return new ParamListing(this, space.keys(), prefix);
	return super.getListing(name, prefix, dflt);
    }

    // the first value of a repeated parameter
    public String getStringValue(String name, String dflt, Spaces spaces) {
	Object obj = getValue(name, dflt);
	if (obj instanceof String[])
	    return ((String[])obj).length == 0 ? dflt : ((String[])obj)[0];
	return obj == null ? null : obj.toString();
    }
}
