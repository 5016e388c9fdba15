/*
 * Holds named Space objects at one level of a chain of Spaces linked through parent. getSpace,
 * getValue, setValue, getListing and removeSpace try this level's table first and fall back to the
 * parent only when the name isn't here, so an inner level hides same-named spaces further out.
 * Levels are told apart by spacesName: getSpaces and the three-argument addSpace walk the parent
 * chain comparing names. getStringValue finds the space through getSpace and passes this object to
 * it for further resolution.
 */
package com.meltatra.xtl.core.spaces;

import com.meltatra.xtl.Listable;
import com.meltatra.xtl.Listing;
import com.meltatra.xtl.Space;
import com.meltatra.xtl.Spaces;
import com.meltatra.xtl.Trace;
import com.meltatra.xtl.XTL;

import java.util.Enumeration;
import java.util.Hashtable;

public class BasicSpaces implements Spaces {

	protected Spaces parent = null;
	protected Hashtable spaces = new Hashtable();
	/**
	 * Level name that getSpaces and addSpace(level, ...) compare while walking the chain.
	 */
	protected String spacesName = "";
	
	public BasicSpaces() { }
	
	public BasicSpaces(String name) { 
		spacesName = name;
	}
	
	public BasicSpaces(Spaces parent) {
		this.parent = parent;
	}

	public BasicSpaces(String name, Spaces parent) {
		spacesName = name;
		this.parent = parent;
	}

	public void init()	{ }

    public Listing getListing(String id, String name, Listing dflt) {
    
		// A null id lists the space names of this level only, not the parent's.
		if (id == null)
			return new SpacesListing(this, spaces.keys());
    
		try {
			Listable s = (Listable) spaces.get(id);
				
			// The else belongs to the inner if: a space missing here goes to the parent, or gives
			// dflt at the top of the chain.
			if (s == null)	
				if (parent != null)
					return parent.getListing(id, name, dflt);
				else
					return dflt;
				
			// A stored entry that is not Listable throws ClassCastException, which is caught to
			// return dflt.
			return s.getListing(name, dflt);
		}
		catch (Exception ex) { return dflt; }
    }

    public Listing getListing(String id, String name, String prefix, Listing dflt) {
    
		if (id == null)
			return new SpacesListing(this, spaces.keys(), prefix);
    
		try {
			Listable s = (Listable) spaces.get(id);
				
			if (s == null)	
				if (parent != null)
					return parent.getListing(id, name, prefix, dflt);
				else
					return dflt;
				
			return s.getListing(name, prefix, dflt);
		}
		catch (Exception ex) { return dflt; }
    }
	
	public String getName() {
		return spacesName;
	}
	
	public void setName(String name) {
		spacesName = name;
	}

	public Enumeration getNames() {
		return spaces.keys();
	}

	public Spaces getParent() {
		return parent;
	}

	public void setParent(Spaces parent) {
		this.parent = parent;
	}

	public Space getSpace(String space) {
		
		try {
			Space s = (Space) spaces.get(space);
			
			// E.g. with a chain session → app, a "user" space at session level hides a "user"
			// space at app level.
			if (s == null && parent != null)
				return parent.getSpace(space);
			else
				return s;
		}
		catch (NullPointerException ex) { 
			return null;
		}
	}

	public Space getSpace(String level, String space) {
		
		try {
			Spaces ss = getSpaces(level);
			// If no level has that name, ss is null and the NullPointerException turns into null.
			return ss.getSpace(space);
		}
		catch (NullPointerException ex) { 
			return null;
		}
	}
	
	public Spaces getSpaces(String name) {
		
		if (name == null)
			return this;
		
		// The walk starts with this level, so a name matching this level returns this.
		Spaces result = this;
		
		while (result != null) {
			
			if (result.getName().equals(name))
				return result;
			else 
				result = result.getParent();
		}
			
		return null;
	}
	
	public Space getSpaceHere(String space) {
		
		try {
			// Unlike getSpace, there is no fallback to the parent.
			return (Space) spaces.get(space);
		}
		catch (NullPointerException ex) { 
			return null;
		}
	}
	
	public Space removeSpace(String space) {
		
		if (space == null)
			return null;
		
		// Only the nearest level holding the name loses it; same-named spaces further out stay.
		if (spaces.get(space) != null) {
			
			if (XTL.isTracing)
				XTL.trace(Trace.EVAL,
					 this + " removed " + space + " from level " + spacesName);
			
			return (Space) spaces.remove(space);
		}
		
		if (parent != null) 
			return parent.removeSpace(space);
			
		return null;
	}

	public void addSpace(String name, Space space) {
	
		// Null arguments are ignored, and an existing space under the same name is replaced.
		if (name == null || space == null)
			return;
		
		spaces.put(name, space);
	}

	public void addSpace(String level, String name, Space space) {
		
		if (level == null) {	// add at this level
			
			addSpace(name, space);
			return;
		}
		
		Spaces spaces = this;
		
		while (spaces != null) {
			
			String levelNm = spaces.getName();
				
			// If no level in the chain has that name, the space is not added anywhere.
			if (levelNm.equals(level)) {
				
				spaces.addSpace(name, space);
				return;
			}	
			else
				spaces = spaces.getParent();
		}
	}

	public Object getValue(String space, String name, Object dflt) {
		
		try {
			Space s = (Space) spaces.get(space);
			Object obj;
				
			// With s null and no parent, s.getValue throws NullPointerException and the catch
			// returns dflt.
			if (s == null && parent != null)
				return parent.getValue(space, name, dflt);
			else {
				obj = s.getValue(name, dflt);
				
				if (XTL.isTracing)
					XTL.trace(Trace.EVAL_DETAIL2,
						 spacesName + "." + space + "[" + name +
						 "] ==> " + obj);
	
				return obj;
			}
		}
		catch (NullPointerException ex) { 
			
			return dflt;
		}
	}
	
	public Object getValue(String space, String name) {
		
		return getValue(space, name, null);
	}
	
	public String getStringValue(String space, String name, String dflt) {

		try {
			// getSpace already falls back to the parent chain.
			Space s = getSpace(space);
				
			if (s == null)
				return dflt;
			else 
				return s.getStringValue(name, dflt, this);
		}
		catch (NullPointerException ex) { 
			
			return dflt;
		}
	}
	
	public String getStringValue(String space, String name) {
		
		return getStringValue(space, name, null);
	}
	
	public void setValue(String space, String name, Object value) {
		
		// This guard is needed because Hashtable.get(null) throws and nothing here catches it.
		if (space == null || name == null)
			return;
		
		Space s = (Space) spaces.get(space);
			
		if (s == null) {
			
			// Writes to a space no level holds are dropped; spaces are never created on write.
			if (parent != null)
				parent.setValue(space, name, value);
		}
		else {
	        if (XTL.isTracing)
	        	XTL.trace(Trace.EVAL_DETAIL,
					"SETTING " + space + "{"+s+"}" +
					"[" + name + "] = " + value);
			s.setValue(name, value);
		}
	}
}
