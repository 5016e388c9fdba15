/*
 * Stores named values in a Hashtable behind the Space interface. getValue returns the stored
 * object or the default, and the reserved name space.item.count gives the entry count as a string.
 * setValue stores a value, or removes the name when the value is null. A listing with a null name
 * walks this space's own keys through BasicListing, and a named listing is delegated to the stored
 * value when it is Listable.
 */
package com.meltatra.xtl.core.spaces;

import com.meltatra.xtl.Listable;
import com.meltatra.xtl.Listing;
import com.meltatra.xtl.Space;
import com.meltatra.xtl.Spaces;

import java.util.Hashtable;

public class BasicSpace implements Space {

	protected Hashtable space = new Hashtable();

    public BasicSpace() { }
    
	public BasicSpace(Hashtable space) {

		// A null table keeps the fresh empty one; a given table is shared by assignment.
		if (space != null)
			this.space = space;
	}

	public Listing getListing(String name, Listing dflt) {
    
		if (name == null)
			return new BasicListing(this, space.keys());
		else {
			
			try {
				return ((Listable) space.get(name)).getListing(null, dflt);
			}
			catch (Exception ex) { return dflt; }
		}
    }

   	public Listing getListing(String name, String prefix, Listing dflt) {
    
		if (name == null)
			return new BasicListing(this, space.keys(), prefix);
		else {
			
			try {
				return ((Listable) space.get(name)).getListing(
					null, prefix, dflt);
			}
			catch (Exception ex) { return dflt; }
		}
    }

	// retrieve a value by name
	
	public Object getValue(String name, Object dflt) {
		
		try {
			if (name != null && name.equals("space.item.count"))
				return Integer.toString(space.size());
			
			// Hashtable.get(null) throws NullPointerException, which is caught below so that a
			// null name yields dflt.
			Object obj = space.get(name);
			
			return obj == null ? dflt : obj;
		}
		catch (NullPointerException ex) { return dflt; }
	}
    
    
	public String getStringValue(String name, String dflt, Spaces spaces) {
		
		// A missing name with a null dflt gives null.
		Object value = getValue(name, dflt);
		return value == null ? null : value.toString();
	}

	// set a value by name
	
	public void setValue(String name, Object value) {
		
		try {
			// Hashtable rejects null keys and values, so a null value means remove and a null name
			// is swallowed by the catch.
			if (value == null)
				space.remove(name);
			else
				space.put(name, value);
		}
		catch (NullPointerException ex) { }
	}
}
