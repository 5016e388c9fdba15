/*
 * An empty Listing shared through the NULL singleton: next() always returns false, the getters
 * return the caller's default and setValue does nothing.
 */
package com.meltatra.xtl.core.spaces;

import com.meltatra.xtl.Listing;
import com.meltatra.xtl.Spaces;

public class NullListing implements Listing {

	
	public static final NullListing NULL = new NullListing();
	
	/**
	 * A private constructor leaves NULL as the only instance.
	 */
	private NullListing() {}
	
	public Listing getListing(String name, Listing dflt) {
		
		return dflt;
	}
	
	public Listing getListing(String name, String prefix, Listing dflt) {
		
		return dflt;
	}
	
	public Object getValue(String name, Object dflt) {
		
		return dflt;
	}

	public String getStringValue(String name, String dflt, Spaces spaces) {
		
		return dflt;
	}
	
	// ignored
	
	public void setValue(String name, Object value) { }
	

	public boolean next() {
		
		return false;
    }
}
