/*
 * Indexes schema object class definitions by lower-cased name when constructed, optionally only
 * those of one type (AUXILIARY, STRUCTURAL or ABSTRACT), and answers lookups against that index.
 * getValue returns the LDAPObjectClassSchema for a name; the listings enumerate the stored names.
 */
package com.meltatra.xtl.ldap.spaces;

import com.meltatra.xtl.Listing;
import com.meltatra.xtl.Space;
import com.meltatra.xtl.Spaces;
import com.meltatra.xtl.core.spaces.BasicListing;

import java.util.Enumeration;
import java.util.Hashtable;

import netscape.ldap.LDAPObjectClassSchema;

/**
 * Space for accessing directory server schema object class definitions,
 * keyed by the lower-cased object class name.
 */

public class ObjectClassDefinitionSpace implements Space {
  protected Hashtable schemas = new Hashtable();

  public ObjectClassDefinitionSpace(Enumeration defs) {
    this(defs, null);
  }

  /**
   * Keeps only the definitions whose type string is type; a null type keeps all.
   */
  public ObjectClassDefinitionSpace(Enumeration defs, String type) {
    while (defs.hasMoreElements()) {
      LDAPObjectClassSchema schema = (LDAPObjectClassSchema) defs.nextElement();
      String name = schema.getName();
      if (name != null && (type == null || type.equals(toTypeString(schema.getType())))) {
        schemas.put(name.toLowerCase(), schema);
      }
    }
  }

  public Listing getListing(String name, Listing dflt) {
    return new BasicListing(this, schemas.keys(), null);
  }

  public Listing getListing(String name, String prefix, Listing dflt) {
    return new BasicListing(this, schemas.keys(), prefix);
  }

  public Object getValue(String name, Object dflt) {
    if (name == null || name.length() == 0) {
      return dflt;
    }
    if (name.equals("space.item.count")) {
      return Integer.toString(schemas.size());
    }
    Object def = schemas.get(name.toLowerCase());
    return (def == null ? dflt : def);
  }

  public String getStringValue(String name, String dflt, Spaces spaces) {
    Object val = getValue(name, dflt);
    return (val == null ? null : val.toString());
  }

  public void setValue(String name, Object value) {
  }

  /**
   * Maps the code from LDAPObjectClassSchema.getType to its schema keyword.
   */
  public static String toTypeString(int type) {
    switch (type) {
    case LDAPObjectClassSchema.AUXILIARY:
      return "AUXILIARY";

    case LDAPObjectClassSchema.ABSTRACT:
      return "ABSTRACT";

    case LDAPObjectClassSchema.STRUCTURAL:
    default:
      return "STRUCTURAL";
    }
  }
}
