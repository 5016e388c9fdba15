/*
 * The "properties" space: the name "set[key]" (as {set[key]} leaves it, with or without the
 * closing bracket) reads key of the property set "set", loaded through
 * XTL.pullPropertiesThruSpaceCache, and setting it sets that key. A plain name lists, reads or
 * sets nothing.
 */
package com.meltatra.xtl.core.spaces;

import com.meltatra.properties.Properties;
import com.meltatra.xtl.Listing;
import com.meltatra.xtl.Space;
import com.meltatra.xtl.Spaces;
import com.meltatra.xtl.XTL;

public class PropertiesSpace implements Space {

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
	int open = name == null ? -1 : name.indexOf('[');
	if (open < 0 || spaces == null)
	    return dflt;
	try {
	    Properties props = XTL.pullPropertiesThruSpaceCache(name.substring(0, open), spaces);
	    return props.getProperty(keyOf(name, open), dflt);
	}
	catch (Exception ex) {
	    return dflt;
	}
    }

    // "set[key]" sets key in the property set; manageprops saves or reloads the set
    public void setValue(String name, Object value) {
	int open = name == null ? -1 : name.indexOf('[');
	if (open < 0 || value == null)
	    return;
	Properties props = Properties.getProperties(name.substring(0, open), null);
	if (props != null)
	    props.setPropertyValue(keyOf(name, open), value.toString());
    }

    // the key between '[' (at open) and the closing bracket, if there is one
    static String keyOf(String name, int open) {
	String key = name.substring(open + 1);
	if (key.endsWith("]"))
	    key = key.substring(0, key.length() - 1);
	return key;
    }
}
