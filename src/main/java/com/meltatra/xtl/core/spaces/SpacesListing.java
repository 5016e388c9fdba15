/*
 * Walks the names of the spaces held at one level of a BasicSpaces, optionally filtered by
 * prefix. list.item.name and list.item.num give the current space's name and 1-based number;
 * any other name is looked up in the current space.
 */
package com.meltatra.xtl.core.spaces;

import com.meltatra.xtl.Listing;
import com.meltatra.xtl.Space;
import com.meltatra.xtl.Spaces;
import java.util.Enumeration;

public class SpacesListing implements Listing {

	protected Spaces base				= null;
	protected Enumeration names			= null;
	protected String prefix				= null;
	protected int curNum				= 0;
	protected String curName			= null;

	public SpacesListing(Spaces base, Enumeration names) {
		this.base = base;
		this.names = names;
	}

	public SpacesListing(Spaces base, Enumeration names, String prefix) {
		this(base, names);
		this.prefix = prefix;
	}

	// list the current space
	public Listing getListing(String name, Listing dflt) {
		Space s = current();
		return s == null ? dflt : s.getListing(name, dflt);
	}

	public Listing getListing(String name, String prefix, Listing dflt) {
		Space s = current();
		return s == null ? dflt : s.getListing(name, prefix, dflt);
	}

	public Object getValue(String name, Object dflt) {
		if (curName == null)
			return dflt;
		if ("list.item.name".equals(name))
			return curName;
		if ("list.item.num".equals(name))
			return Integer.toString(curNum);
		Space s = current();
		return s == null ? dflt : s.getValue(name, dflt);
	}

	public String getStringValue(String name, String dflt, Spaces spaces) {
		Object obj = getValue(name, dflt);
		return obj == null ? null : obj.toString();
	}

	// ignored
	public void setValue(String name, Object value) { }

	public boolean next() {
		while (names.hasMoreElements()) {
			String nm = (String) names.nextElement();
			if (prefix == null || nm.startsWith(prefix)) {
				curName = nm;
				curNum++;
				return true;
			}
		}
		curName = null;
		return false;
	}

	protected Space current() {
		return curName == null ? null : base.getSpaceHere(curName);
	}
}
