/*
 * Walks the attributes of an LDAPAttributeSet one at a time for template loops. Each call to next
 * moves to an attribute that has values and whose name starts with the optional prefix. The
 * getters then answer list.item.* and attr.* keys for that attribute. Before the first next, and
 * after exhaustion, the current attribute is null and every getter returns its default.
 */
package com.meltatra.xtl.ldap.spaces;

import com.meltatra.xtl.Listing;
import com.meltatra.xtl.Spaces;
import com.meltatra.xtl.core.spaces.StringArrayListing;

import java.util.Enumeration;

import netscape.ldap.LDAPAttribute;
import netscape.ldap.LDAPAttributeSet;

/**
 * Implements Listing for attribute sets obtained from LDAPAttributeSet.
 * The items in this list are attributes.
 * 
 * @see com.meltatra.xtl.ldap.spaces.AttributeSetSpace
 * @see com.meltatra.xtl.ldap.spaces.EntrySpace
 */

public class AttributeSetListing implements Listing {
  Enumeration attributes = null;

  String curName = null;

  /**
   * Counts every attribute with values that next passes, including those the prefix rejects. For
   * example, with attributes a, b and c where only b fails the prefix, c is numbered 3. It is set
   * to -1 once exhausted.
   */
  int curNum = 0;

  LDAPAttribute curValue = null;

  String prefix = null;

  public AttributeSetListing(LDAPAttributeSet theSet) {
    attributes = theSet.getAttributes();
  }

  public AttributeSetListing(LDAPAttributeSet theSet, String prefix) {
    attributes = theSet.getAttributes();
    this.prefix = prefix;
  }

  public Listing getListing(String name, Listing dflt) {
    // Only an unnamed request lists the current attribute's values, as strings; any name gives
    // dflt.
    if (curValue == null || name != null) {
      return dflt;
    }
    return new StringArrayListing(curValue.getStringValueArray());
  }

  public Listing getListing(String name, String prefix, Listing dflt) {
    if (curValue == null || name != null) {
      return dflt;
    }
    return new StringArrayListing(curValue.getStringValueArray());
  }

  public Object getValue(String name, Object dflt) {
    if (curValue == null) {
      return dflt;
    }
    if (name == null || name.length() == 0 || name.equals("list.item.value")
        || name.equals("value")) {
      return new AttributeSpace(curValue);
    } else if (name.equals("attr.type")) {
      return curValue.getName();
    } else if (name.equals("attr.desc") || name.equals("list.item.name")) {
      return curName;
    } else if (name.equals("list.item.num")) {
      return Integer.toString(curNum);
    } else if (name.equals("list.item.suffix")) {
      // next only accepts names starting with prefix, so indexOf is 0 here; for example, prefix
      // "x-" and name "x-foo" give "foo".
      if (prefix != null) {
        return curName.substring(curName.indexOf(prefix) + prefix.length());
      }
      return curName;
    }
    // Any unrecognised name also yields the current attribute wrapped in an AttributeSpace.
    return new AttributeSpace(curValue);
  }

  public String getStringValue(String name, String dflt, Spaces spaces) {
    if (curValue == null || name == null || name.length() == 0) {
      return dflt;
    } else if (name.equals("attr.type")) {
      return curValue.getName();
    } else if (name.equals("attr.desc") || name.equals("list.item.name")) {
      return curName;
    } else if (name.equals("list.item.num")) {
      return Integer.toString(curNum);
    } else if (name.equals("list.item.suffix")) {
      if (prefix != null) {
        return curName.substring(curName.indexOf(prefix) + prefix.length());
      }
      return curName;
    }

    // a numeric name selects the value by index, anything else the first value
    String[] vs = curValue.getStringValueArray();
    // A numeric name must lie between 0 and the value count minus one.
    if (vs.length > 0) {
      int x = 0;
      try {
        x = Integer.parseInt(name);
      } catch (Exception ex) {
      }
      if (x >= 0 && x < vs.length) {
        return vs[x];
      }
    }
    return dflt;
  }

  public void setValue(String name, Object value) {
  }

  /**
   * Skips attributes with no string values and those whose name lacks the prefix. On exhaustion it
   * clears the current attribute, name and number, so later reads return their defaults.
   */
  public boolean next() {
    while (attributes.hasMoreElements()) {
      curValue = (LDAPAttribute) attributes.nextElement();
      if (curValue.getStringValueArray().length != 0) {
        curName = curValue.getName();
        ++curNum;
        if (prefix == null || curName.startsWith(prefix)) {
          return true;
        }
      }
    }
    curValue = null;
    curNum = -1;
    curName = null;
    return false;
  }
}
