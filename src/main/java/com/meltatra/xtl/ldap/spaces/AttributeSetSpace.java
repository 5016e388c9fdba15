/*
 * Wraps an LDAPAttributeSet so templates can look attributes up by name. Each named request first
 * narrows the set with Util.getAttributeSubset. getValue wraps the narrowed set in a new
 * AttributeSetSpace, and getStringValue returns the first value of its first attribute. Listings
 * iterate the whole set or the narrowed one through AttributeSetListing.
 */
package com.meltatra.xtl.ldap.spaces;

import com.meltatra.xtl.Listing;
import com.meltatra.xtl.Space;
import com.meltatra.xtl.Spaces;
import com.meltatra.xtl.ldap.Util;

import netscape.ldap.LDAPAttributeSet;

/**
 * Implements Space for attribute sets obtained from LDAPAttributeSet. The
 * attributes can be accessed using template variables containing the attribute
 * name.
 * 
 * This is just a wrapper class for an LDAPAttributeSet object.
 * 
 * @see com.meltatra.xtl.ldap.spaces.AttributeSetListing
 * @see com.meltatra.xtl.ldap.spaces.EntrySpace
 */

public class AttributeSetSpace implements Space {
  LDAPAttributeSet attributes = null;

  public AttributeSetSpace(LDAPAttributeSet attributes) {
    this.attributes = attributes;
  }

  public Listing getListing(String name, Listing dflt) {
    if (attributes == null) {
      return dflt;
    }
    if (name == null) {
      return new AttributeSetListing(attributes);
    }

    // An empty subset falls back to dflt rather than producing an empty listing.
    LDAPAttributeSet as = Util.getAttributeSubset(attributes, name);
    if (as.size() > 0) {
      return new AttributeSetListing(as);
    }
    return dflt;
  }

  public Listing getListing(String name, String prefix, Listing dflt) {
    if (attributes == null) {
      return dflt;
    }

    if (name == null || name.length() == 0) {
      // Without a name, the prefix is applied during iteration by AttributeSetListing. With a
      // name, it is applied through LDAPAttributeSet.getSubset, and the listing is built without a
      // prefix.
      return new AttributeSetListing(attributes, prefix);
    }

    LDAPAttributeSet as = Util.getAttributeSubset(attributes, name).getSubset(prefix);
    if (as.size() > 0) {
      return new AttributeSetListing(as);
    }
    return dflt;
  }

  public Object getValue(String name, Object dflt) {
    if (attributes == null || name == null || name.length() == 0) {
      return dflt;
    }

    LDAPAttributeSet as = Util.getAttributeSubset(attributes, name);
    if (as.size() > 0) {
      // Returns a narrower space of the same type, so lookups can be chained on the result.
      return new AttributeSetSpace(as);
    }
    return dflt;
  }

  public String getStringValue(String name, String dflt, Spaces spaces) {
    if (attributes == null || name == null || name.length() == 0) {
      return dflt;
    }

    LDAPAttributeSet as = Util.getAttributeSubset(attributes, name);
    if (as.size() > 0) {
      // Only the first value of the first attribute in the subset is returned; a subset whose
      // first attribute has no values gives dflt.
      String[] vals = as.elementAt(0).getStringValueArray();
      if (vals.length > 0) {
        return vals[0];
      }
    }
    return dflt;
  }

  public void setValue(String name, Object value) {
  }
}
