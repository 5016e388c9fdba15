/*
 * Counts from start to limit inclusive as a Listing. Each next() moves the counter and writes it,
 * as a string, under name in the "local" space of the given Spaces. Every value getter returns the
 * current number whatever name is asked. E.g. start 1 and limit 3 give 1, 2, 3, and then next()
 * returns false.
 */
package com.meltatra.xtl.core.spaces;

import com.meltatra.xtl.Listing;
import com.meltatra.xtl.Spaces;

public class Looping implements Listing {

	protected int cur			= 0;
	protected int next			= 0;
	protected int limit			= 0;
	protected String name		= null;
	protected Spaces spaces		= null;
	
	public Looping(int start, int limit, String name, Spaces spaces) {
		
		next = start;
		this.limit = limit;
		this.name = name;
		this.spaces = spaces;
	}
	
	// no nested listings
	
	public Listing getListing(String name, Listing dflt) {
		
		return dflt;
	}
	
	public Listing getListing(String name, String prefix, Listing dflt) {
		
		return dflt;
	}
	
	public Object getValue(String name, Object dflt) {
		
		// Before the first next(), cur is 0, not start.
		return Integer.toString(cur);
	}
	
	public String getStringValue(String name, String dflt, Spaces spaces) {
		
		return Integer.toString(cur);
	}
	
	// ignored
	
	public void setValue(String name, Object value) { }
	

	public boolean next() {
		
		// Inclusive bound; a start greater than limit gives no iterations.
		if (next <= limit) {
			
			cur = next;
			// Written before next is bumped, so the local space holds the same number the getters
			// return.
			spaces.setValue("local", name, Integer.toString(cur));
			next++;
			return true;
		}
		else
			return false;
    }
}
