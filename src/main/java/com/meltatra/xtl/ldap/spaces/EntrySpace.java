/*
 * One directory entry as a space: "dn" gives the entry's DN, and every other name is read
 * from its attributes as in AttributeSetSpace.
 */
package com.meltatra.xtl.ldap.spaces;

import com.meltatra.xtl.Spaces;
import netscape.ldap.LDAPEntry;

public class EntrySpace extends AttributeSetSpace {
  protected LDAPEntry entry = null;

  public EntrySpace(LDAPEntry entry) {
    super(entry.getAttributeSet());
    this.entry = entry;
  }

  public Object getValue(String name, Object dflt) {
    if ("dn".equalsIgnoreCase(name))
      return entry.getDN();
    return super.getValue(name, dflt);
  }

  public String getStringValue(String name, String dflt, Spaces spaces) {
    if ("dn".equalsIgnoreCase(name))
      return entry.getDN();
    return super.getStringValue(name, dflt, spaces);
  }
}
