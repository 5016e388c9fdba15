/*
 * Iterates a Vector of LDAPEntry objects for template loops, with next advancing to the current
 * entry and its DN text. The getters answer list.item.* and entry.dn keys, and resolve any other
 * name as an attribute of the current entry through Util.getAttributeSubset. Listings iterate the
 * current entry's attributes through AttributeSetListing. Until next returns true, and after it
 * returns false, every getter returns its default.
 */
package com.meltatra.xtl.ldap.spaces;

import com.meltatra.xtl.Listing;
import com.meltatra.xtl.Spaces;
import com.meltatra.xtl.XTL;
import com.meltatra.xtl.ldap.Util;

import java.util.Enumeration;
import java.util.Vector;

import netscape.ldap.LDAPAttributeSet;
import netscape.ldap.LDAPEntry;

/**
 * Implements Listing over a vector of LDAP entries. The current entry is
 * returned as com.meltatra.xtl.ldap.spaces.EntrySpace.
 * 
 * @see com.meltatra.xtl.ldap.spaces.EntrySpace
 */

public class EntryListing implements Listing {
  Vector results = null;

  /**
   * Created once in the constructor; if results.elements() throws, for example for a null vector,
   * it stays null and next reports no entries.
   */
  Enumeration rEnum = null;

  String curName = null;

  /**
   * Incremented before each entry is returned, so the first entry is 1; it becomes -1 after
   * exhaustion or failure.
   */
  int curNum = 0;

  LDAPEntry curValue = null;

  String prefix = null;

  public EntryListing(Vector results) {
    this.results = results;
    try {
      rEnum = results.elements();
    } catch (Exception ex) {
    }
  }

  public EntryListing(Vector results, String prefix) {
    this.results = results;
    this.prefix = prefix;
    try {
      rEnum = results.elements();
    } catch (Exception ex) {
    }
  }

  /**
   * Advances and returns the new current entry, or null when none remain.
   */
  LDAPEntry nextEntry() {
    next();
    return curValue;
  }

  public Listing getListing(String name, Listing dflt) {
    if (curValue == null) {
      return dflt;
    }

    if (name == null || name.length() == 0) {
      return new AttributeSetListing(curValue.getAttributeSet());
    } else if (name.equals("entry.dn")) {
      return dflt;
    }
    LDAPAttributeSet as = Util.getAttributeSubset(curValue.getAttributeSet(), name);
    if (as.size() > 0) {
      return new AttributeSetListing(as);
    }
    return dflt;
  }

  public Listing getListing(String name, String prefix, Listing dflt) {
    if (curValue == null) {
      return dflt;
    }

    if (name == null || name.length() == 0) {
      // Without a name, the prefix is applied during iteration; with a name, it is applied through
      // getSubset, and the listing gets no prefix.
      return new AttributeSetListing(curValue.getAttributeSet(), prefix);
    } else if (name.equals("entry.dn")) {
      return dflt;
    }
    LDAPAttributeSet as = Util.getAttributeSubset(curValue.getAttributeSet(), name).getSubset(
        prefix);
    if (as.size() > 0) {
      return new AttributeSetListing(as);
    }
    return dflt;
  }

  public Object getValue(String name, Object dflt) {
    if (curValue == null) {
      return dflt;
    }

    if (name == null || name.length() == 0 || name.equals("list.item.value")
        || name.equals("value")) {
      return new EntrySpace(curValue);
    } else if (name.equals("entry.dn") || name.equals("list.item.name")) {
      // curName holds the DN text, so entry.dn and list.item.name give the same value.
      return curName;
    } else if (name.equals("list.item.num")) {
      return Integer.toString(curNum);
    }

    LDAPAttributeSet as = Util.getAttributeSubset(curValue.getAttributeSet(), name);
    if (as.size() > 0) {
      // Attribute lookups give the first raw value as bytes here and as a String in
      // getStringValue.
      byte[][] vals = as.elementAt(0).getByteValueArray();
      if (vals.length > 0) {
        return vals[0];
      }
    }
    return dflt;
  }

  public String getStringValue(String name, String dflt, Spaces spaces) {
    if (curValue == null || name == null || name.length() == 0) {
      return dflt;
    } else if (name.equals("entry.dn") || name.equals("list.item.name")) {
      return curName;
    } else if (name.equals("list.item.num")) {
      return Integer.toString(curNum);
    }

    LDAPAttributeSet as = Util.getAttributeSubset(curValue.getAttributeSet(), name);
    if (as.size() > 0) {
      String[] vals = as.elementAt(0).getStringValueArray();
      if (vals.length > 0) {
        return vals[0];
      }
    }
    return dflt;
  }

  public void setValue(String name, Object value) {
  }

  public boolean next() {
    // Exhaustion clears the current entry, name and number, so every getter afterwards returns its
    // default.
    if (rEnum == null || !rEnum.hasMoreElements()) {
      curValue = null;
      curNum = -1;
      curName = null;
      return false;
    }

    // An exception while reading or casting the next element is logged and ends the iteration with
    // the same cleared state.
    try {
      curValue = (LDAPEntry) rEnum.nextElement();
      ++curNum;
      curName = curValue.getDN().toString();
      return true;
    } catch (Exception ex) {
      XTL.log(ex, "EntryListing.next failed!");
      curValue = null;
      curNum = -1;
      curName = null;
      return false;
    }
  }
}
