/*
 * Wraps a single LDAPAttribute for template lookups. attr.type gives the base name, attr.desc
 * gives the full name, and any other non-empty name gives the first string value. Only an unnamed
 * listing request lists all values; getStringValue gives dflt where getValue gives no string.
 */
package com.meltatra.xtl.ldap.spaces;

import com.meltatra.xtl.Listing;
import com.meltatra.xtl.Space;
import com.meltatra.xtl.Spaces;
import com.meltatra.xtl.core.spaces.StringArrayListing;

import netscape.ldap.LDAPAttribute;

/**
 * Implements Space for individual attributes obtained from LDAPAttribute. The
 * attributes values are scalar strings and can be accessed using template
 * variables containing the attribute name.
 * 
 * This is just a wrapper class for an LDAPAttribute object.
 * 
 * @see com.meltatra.xtl.ldap.spaces.AttributeSetSpace
 * @see com.meltatra.xtl.ldap.spaces.EntrySpace
 */

public class AttributeSpace implements Space {
  LDAPAttribute attribute = null;

  public AttributeSpace(LDAPAttribute attribute) {
    this.attribute = attribute;
  }

  public Listing getListing(String name, Listing dflt) {
    if (attribute == null || name != null) {
      return dflt;
    }
    return new StringArrayListing(attribute.getStringValueArray());
  }

  public Listing getListing(String name, String prefix, Listing dflt) {
    if (attribute == null || name != null) {
      return dflt;
    }
    return new StringArrayListing(attribute.getStringValueArray());
  }

  public Object getValue(String name, Object dflt) {
    if (attribute == null) {
      return dflt;
    } else if (name == null || name.length() == 0) {
      // An empty or null name returns this wrapper rather than a string, so getStringValue gives
      // dflt for it.
      return this;
    } else if (name.equals("attr.type")) {
      // The base name drops any subtype options that the full name from attr.desc keeps; for
      // example, "cn;lang-en" gives "cn".
      return attribute.getBaseName();
    } else if (name.equals("attr.desc")) {
      return attribute.getName();
    }

    // Any other name, whatever its text, gives the first string value; dflt is returned only when
    // the attribute has no values.
    String[] vs = attribute.getStringValueArray();
    if (vs.length > 0) {
      return vs[0];
    }
    return dflt;
  }

  public String getStringValue(String name, String dflt, Spaces spaces) {
    Object val = getValue(name, dflt);
    return (val instanceof String ? (String) val : dflt);
  }

  public void setValue(String name, Object value) {
  }
}
