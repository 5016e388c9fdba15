/*
 * Walks a ParamSpace's names, optionally filtered by prefix, treating each value as an array of
 * strings. A String becomes a one-element array, a String[] is used as is, and anything else
 * becomes its toString in one element. The getters answer list.item.name, .num and .suffix for the
 * current parameter. A numeric name picks that element of the value array, and any other name
 * gives the first element. A null-name listing walks the current array through StringArrayListing,
 * and outside a valid position the getters return the default.
 */
package com.meltatra.xtl.core.spaces;

import com.meltatra.xtl.Listing;
import com.meltatra.xtl.Spaces;
import com.meltatra.xtl.Trace;
import com.meltatra.xtl.XTL;

import java.util.Enumeration;

public class ParamListing implements Listing {

	protected ParamSpace base				= null;
	protected Enumeration names			= null;
	protected String prefix				= null;
	protected int curNum				= 0;
	protected String curName			= null;
	/**
	 * Non-null whenever the listing is positioned on a name.
	 */
	protected String [] curValue			= null;
	
	public ParamListing(ParamSpace base, Enumeration names) {
		
		this.base = base;
		this.names = names;
	}
	
	public ParamListing(ParamSpace base, Enumeration names, String prefix) {
		
		this.base = base;
		this.names = names;
		this.prefix = prefix;
	}
	
	// return listing of the array of parameter values
	
	public Listing getListing(String name, Listing dflt) {
		
		if (curValue == null)
			return dflt;
		
		// Only the whole array can be listed; any non-null name gives dflt.
		if (name == null)
			return new StringArrayListing(curValue);
		else
			return dflt;
	}
	
	// prefix is ignored
	
	public Listing getListing(String name, String prefix, Listing dflt) {
		
		if (curValue == null)
			return dflt;
		
		if (name == null)
			return new StringArrayListing(curValue);
		else
			return dflt;
	}
	
	// by default return the first value
	
	public Object getValue(String name, Object dflt) {
		
		if (curName == null)
			return dflt;
		
		try {	
			if (name != null) {
				
				if (name.equals("list.item.name"))
					return curName;
			
				else if (name.equals("list.item.num"))
					return Integer.toString(curNum);
			
				else if (name.equals("list.item.suffix")) {
					
					if (prefix != null)
						return curName.substring(curName.indexOf(prefix) +
							prefix.length());
					else
						return curName;
				}
				else { // map parm i to value index i as if it were an
						// array
					
					try {
						// E.g. with values {"a","b"}, name "1" returns "b". Name "5" throws out of
						// range, which is caught, and the code falls through to the first element
						// "a"; "list.item.value" is not reserved here and also gives "a".
						int x = Integer.parseInt(name);
						return curValue[x];
					}
					catch (Exception ex)	{ }
				}
			}
			// An empty array throws here, which is caught to return dflt.
			return curValue[0];
		}
		catch (Exception ex) {
			return dflt;
		}
	}
	/**
	 * Same lookup rules as getValue; the elements are already Strings.
	 */
	public String getStringValue(String name, String dflt, Spaces spaces) {
		
		if (curName == null)
			return dflt;
		
		try {
			if (name != null) {
				
				if (name.equals("list.item.name"))
					return curName;
			
				else if (name.equals("list.item.num"))
					return Integer.toString(curNum);
			
				else if (name.equals("list.item.suffix")) {
					
					if (prefix != null)
						return curName.substring(curName.indexOf(prefix) +
							prefix.length());
					else
						return curName;
				}
				else { // map parm i to value index i as if it were an
						// array
					
					try {
						int x = Integer.parseInt(name);
						return curValue[x];
					}
					catch (Exception ex)	{ }
				}
			}
			return curValue[0];
		}
		catch (Exception ex) {
			return dflt;
		}
	}
	
	// ignored
	
	public void setValue(String name, Object value) { }
	
	// advance to the next name matching the prefix
	
	public boolean next() {
		
    	while (true) {
    		
    		if (!names.hasMoreElements()) {
    			curName = null;
    			curNum = -1;
    			curValue = null;
    			return false;
    		}
    		
			String nm = (String) names.nextElement();
    			
			if (XTL.isTracing)
				XTL.trace(Trace.DEBUG_DETAIL,
					"ParamListing.next() nm=" +
					nm + ", prefix=" +prefix);
					
			if (prefix == null || nm.startsWith(prefix)) {
				
				curName = nm;
				// 1-based, as in BasicListing.
				curNum++;
				
				Object obj = base.getValue(curName, null);
				
				// A missing value makes obj null, and the last branch's toString then throws out
				// of next().
				if (obj instanceof String)
					curValue = new String[]{ (String) obj };
				else if (obj instanceof String[])
					curValue = (String []) obj;
				else
					curValue = new String[] { obj.toString() };
				
				return true;
			}
		}
    }
}
