/*
 * Walks a Space's names, optionally only those starting with a prefix, and exposes the current
 * entry through Space-style getters. Each next() moves to the next matching name, bumps a 1-based
 * counter and reads that name's value from the base space. Before the first next() and after the
 * end, the value getters return the caller's default. The reserved names list.item.name, .num,
 * .value and .suffix describe the current entry. Other names are looked up inside the current
 * value when it is a Space, and nested listings are delegated to the current value when it is
 * Listable.
 */
package com.meltatra.xtl.core.spaces;

import com.meltatra.xtl.Listable;
import com.meltatra.xtl.Listing;
import com.meltatra.xtl.Space;
import com.meltatra.xtl.Spaces;

import java.util.Enumeration;

public class BasicListing implements Listing {

	protected Space base				= null;
	protected Enumeration names			= null;
	protected String prefix				= null;
	/**
	 * Starts at 0 so the first match is numbered 1, and is set to -1 once the names run out.
	 */
	protected int curNum				= 0;
	protected String curName			= null;
	protected Object curValue			= null;
	
	public BasicListing(Space base, Enumeration names) {
		
		this.base = base;
		this.names = names;
	}
	
	public BasicListing(Space base, Enumeration names, String prefix) {
		
		this.base = base;
		this.names = names;
		this.prefix = prefix;
	}
	
	public Listing getListing(String name, Listing dflt) {
		
		try {
			// Any failure, including a null or non-Listable current value, gives dflt.
			return ((Listable) curValue).getListing(name, dflt);
		}
		catch (Exception ex) { return dflt; }
	}
	
	public Listing getListing(String name, String prefix, Listing dflt) {
		
		try {
			return ((Listable) curValue).getListing(name, prefix, dflt);
		}
		catch (Exception ex) { return dflt; }
	}
	
	public Object getValue(String name, Object dflt) {
		
		if (curName == null)
			return dflt;
		
		try {	
			if (name != null) {
				
				if (name.equals("list.item.name"))
					return curName;
			
				else if (name.equals("list.item.num"))
					return Integer.toString(curNum);
			
				else if (name.equals("list.item.value") ||
						name.equals("value"))
					return curValue;
			
				else if (name.equals("list.item.suffix")) {
					
					// Text after the prefix: with prefix "user." and name "user.alice" this gives
					// "alice". Names passed startsWith in next(), so indexOf finds the prefix at
					// 0.
					if (prefix != null)
						return curName.substring(curName.indexOf(prefix) +
							prefix.length());
					else
						return curName;
				}
			}
			
			// Past the reserved names, a current value that is not a Space is returned whatever
			// name was asked.
			if (name == null)
				return curValue;
			else if (curValue instanceof Space)
				return ((Space) curValue).getValue(name, dflt);
			else
				return curValue;
		}
		catch (Exception ex) {
			return dflt;
		}
	}
	/**
	 * Unlike getValue, "value" is not an alias here, and a non-Space value is turned into a
	 * string, with null giving dflt.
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
			
				else if (name.equals("list.item.value"))
					return curValue.toString();
			
				else if (name.equals("list.item.suffix")) {
					
					if (prefix != null)
						return curName.substring(curName.indexOf(prefix) +
							prefix.length());
					else
						return curName;
				}
			}
			
			if (curValue instanceof Space)
				return ((Space) curValue).getStringValue(name, dflt, spaces);
			else
				return curValue != null ? curValue.toString() : dflt;
		}
		catch (Exception ex) {
			return dflt;
		}
	}
	
	// ignored
	
	public void setValue(String name, Object value) { }
	
	// advance to the next name matching the prefix
	
	public boolean next() {
		
    	// Loops so that names not matching the prefix are skipped rather than ending the walk.
    	while (true) {
    		
    		if (!names.hasMoreElements()) {
    			curName = null;
    			curNum = -1;
    			curValue = null;
    			return false;
    		}
    		
			String nm = (String) names.nextElement();
    			
			if (prefix == null || nm.startsWith(prefix)) {
				
				curName = nm;
				curNum++;
				// The value is read once per advance and kept as curValue for the getters.
				curValue = base.getValue(curName, null);
				
				return true;
			}
		}
    }
}
