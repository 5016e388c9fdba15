/*
 * Reads a whole LDAPSearchResults when constructed and stores each entry under an ID from
 * XTL.genId. A bare ID resolves to the entry: an EntrySpace from getValue, or the entry's text
 * from getStringValue. "ID[attr]" resolves to the first value of that attribute, as bytes or as a
 * string. Unnamed listings enumerate the IDs, and setValue does nothing.
 */
package com.meltatra.xtl.ldap.spaces;

import com.meltatra.xtl.Listing;
import com.meltatra.xtl.Space;
import com.meltatra.xtl.Spaces;
import com.meltatra.xtl.XTL;
import com.meltatra.xtl.core.spaces.BasicListing;
import com.meltatra.xtl.ldap.Util;

import java.util.Hashtable;

import netscape.ldap.LDAPAttributeSet;
import netscape.ldap.LDAPEntry;
import netscape.ldap.LDAPException;
import netscape.ldap.LDAPSearchResults;

/**
 * Implements Space for search results. Stores all the entries of the results,
 * each identified by a generated unique ID.
 * 
 * "space.item.count" gives the number of entries.
 * 
 * A single entry can be accessed by its ID, which returns an EntrySpace
 * object.
 * 
 * The first value of an attribute of an entry can be accessed as
 * entryID[attrName].
 * 
 * @see com.meltatra.xtl.ldap.spaces.EntrySpace
 */

public class EntriesSpace implements Space {
  /**
   * Maps each generated ID to its LDAPEntry; Hashtable key order need not match the order of the
   * search results.
   */
  Hashtable entries = new Hashtable();

  public EntriesSpace(LDAPSearchResults results) {
    // An entry whose retrieval throws LDAPException is logged and not stored, and the loop checks
    // hasMoreElements again.
    while (results.hasMoreElements()) {
      try {
        LDAPEntry e = results.next();
        String n = XTL.genId("entry");
        entries.put(n, e);
      } catch (LDAPException ex) {
        XTL.log(ex, "EntriesSpace construction failed!");
      }
    }
  }

  public Listing getListing(String name, Listing dflt) {
    // Only an unnamed request lists the IDs; any name gives dflt.
    if (name != null && name.length() != 0) {
      return dflt;
    }
    return new BasicListing(this, entries.keys());
  }

  public Listing getListing(String name, String prefix, Listing dflt) {
    if (name != null && name.length() != 0) {
      return dflt;
    }
    return new BasicListing(this, entries.keys(), prefix);
  }

  public Object getValue(String name, Object dflt) {
    if (name == null || name.length() == 0) {
      return dflt;
    }

    if (name.equals("space.item.count")) {
      return Integer.toString(entries.size());
    }

    // With a '[', the text before it is the ID and the text up to the last ']' is the attribute
    // name, so "ID[mail]" looks up "mail" in entry "ID"; such a name must contain a ']' after the
    // '['.
    int x = name.indexOf('[');
    if (x < 0) {
      LDAPEntry entry = (LDAPEntry) entries.get(name);
      if (entry != null) {
        return new EntrySpace(entry);
      }
      return dflt;
    }

    String entryName = name.substring(0, x);
    int y = name.lastIndexOf(']');
    if (y < x) {
      return dflt;
    }
    String attrName = name.substring(x + 1, y);

    LDAPEntry entry = (LDAPEntry) entries.get(entryName);
    if (entry != null) {
      LDAPAttributeSet as = Util.getAttributeSubset(entry.getAttributeSet(), attrName);
      if (as.size() > 0) {
        // getValue returns the raw first value as a byte array, while getStringValue returns it as
        // a String.
        byte[][] vals = as.elementAt(0).getByteValueArray();
        if (vals.length > 0) {
          return vals[0];
        }
      }
    }
    return dflt;

  }

  public String getStringValue(String name, String dflt, Spaces spaces) {
    if (name == null || name.length() == 0) {
      return dflt;
    }

    if (name.equals("space.item.count")) {
      return Integer.toString(entries.size());
    }

    int x = name.indexOf('[');
    if (x < 0) {
      LDAPEntry entry = (LDAPEntry) entries.get(name);
      if (entry != null) {
        // A bare ID gives the entry's text here, whereas getValue gives an EntrySpace.
        return entry.toString();
      }
      return dflt;
    }

    String entryName = name.substring(0, x);
    int y = name.lastIndexOf(']');
    if (y < x) {
      return dflt;
    }
    String attrName = name.substring(x + 1, y);

    LDAPEntry entry = (LDAPEntry) entries.get(entryName);
    if (entry != null) {
      LDAPAttributeSet as = Util.getAttributeSubset(entry.getAttributeSet(), attrName);
      if (as.size() > 0) {
        String[] vals = as.elementAt(0).getStringValueArray();
        if (vals.length > 0) {
          return vals[0];
        }
      }
    }
    return dflt;
  }

  public void setValue(String name, Object value) {
  }
}
