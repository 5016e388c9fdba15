/*
 * Indexes schema attribute definitions by lower-cased name when constructed, then answers template
 * lookups against that index. getValue splits a request at its last slash into a definition name
 * and a field, and maps the field to a property of the LDAPAttributeSchema. Without a slash,
 * getValue returns the definition object itself. The listings enumerate the stored names,
 * getStringValue gives the text of what getValue returns (dflt for a space), and setValue does
 * nothing.
 */
package com.meltatra.xtl.ldap.spaces;

import com.meltatra.xtl.Listing;
import com.meltatra.xtl.Space;
import com.meltatra.xtl.Spaces;
import com.meltatra.xtl.core.spaces.BasicListing;
import com.meltatra.xtl.core.spaces.StringSpace;

import java.util.Enumeration;
import java.util.Hashtable;

import netscape.ldap.LDAPAttributeSchema;

/**
 * Space for accessing directory server schema attribute definitions, keyed by
 * the lower-cased attribute name. A property of a definition is accessed with
 * the attribute name followed by "/" and the property.
 * 
 * For example, nsRoleDn/oid yields the object identifier of the attribute
 * definition called nsRoleDn.
 * 
 * The following properties are available: oid - object identifier, name -
 * name, names - aliases, desc - description, obs - obsolete, par - superior
 * attribute, eq - equality rule, ord - ordering rule, sub - substring rule,
 * syn - syntax, sin - "yes" if single valued, col - collective, mod - no user
 * modification, usage - usage. A name without a property yields the
 * definition itself.
 */

public class AttributeDefinitionSpace implements Space {
  /**
   * Maps each lower-cased name to its LDAPAttributeSchema; a later definition whose lower-cased
   * name matches an earlier one replaces it.
   */
  protected Hashtable schemas = new Hashtable();

  public AttributeDefinitionSpace(Enumeration defs) {
    while (defs.hasMoreElements()) {
      LDAPAttributeSchema schema = (LDAPAttributeSchema) defs.nextElement();
      String name = schema.getName();
      // Definitions without a name are skipped because they cannot be keyed.
      if (name != null) {
        schemas.put(name.toLowerCase(), schema);
      }
    }
  }

  /**
   * Ignores name and dflt and lists all stored lower-cased names; the default is never returned.
   */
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

    // Checked before the slash split, so this key reports the number of stored definitions, as a
    // string.
    if (name.equals("space.item.count")) {
      return Integer.toString(schemas.size());
    }
    String nm = name;

    // The last slash splits the request, so "nsRoleDn/oid" gives nm "nsRoleDn" and field "oid". A
    // leading slash (x == 0) or no slash falls through to the whole-name lookup below.
    int x = name.lastIndexOf('/');
    if (x > 0) {
      nm = name.substring(0, x);

      String field = name.substring(x + 1);
      LDAPAttributeSchema as = (LDAPAttributeSchema) schemas.get(nm.toLowerCase());

      // For an unknown definition, the field "mod" still answers "yes"; every other field gives
      // dflt.
      if (as == null) {
        if (field != null && field.equals("mod")) {
          return "yes";
        }
        return dflt;
      }

      if (field == null) {
        return as.toString();
      } else if (field.equals("oid")) {
        return as.getOID();
      } else if (field.equals("name")) {
        return as.getName();
      } else if (field.equals("names")) {
        String[] names = as.getAliases();
        return new StringSpace(names);
      } else if (field.startsWith("desc")) {
        return as.getDescription();
      } else if (field.startsWith("obs")) {
        String[] values = as.getQualifier("OBSOLETE");
        // Qualifier-based fields return only the first qualifier value; they return null, not
        // dflt, when the qualifier is absent or has no values.
        return (((values != null) && (values.length > 0)) ? values[0] : null);
      } else if (field.startsWith("par")) {
        return as.getSuperior();
      } else if (field.startsWith("eq")) {
        String[] values = as.getQualifier("EQUALITY");
        return (((values != null) && (values.length > 0)) ? values[0] : null);
      } else if (field.startsWith("ord")) {
        String[] values = as.getQualifier("ORDERING");
        return (((values != null) && (values.length > 0)) ? values[0] : null);
      } else if (field.startsWith("sub")) {
        String[] values = as.getQualifier("SUBSTR");
        return (((values != null) && (values.length > 0)) ? values[0] : null);
      } else if (field.startsWith("syn")) {
        return AttributeDefinitionSpace.syntaxToString(as.getSyntax());
      } else if (field.startsWith("sin")) {
        // Multi-valued definitions give null, not "no".
        return as.isSingleValued() ? "yes" : null;
      } else if (field.startsWith("col")) {
        String[] values = as.getQualifier("COLLECTIVE");
        return (((values != null) && (values.length > 0)) ? values[0] : null);
      } else if (field.startsWith("mod")) {
        String[] values = as.getQualifier("NO-USER-MODIFICATION");
        return (((values != null) && (values.length > 0)) ? values[0] : null);
      } else if (field.startsWith("usage")) {
        String[] values = as.getQualifier("USAGE");
        return (((values != null) && (values.length > 0)) ? values[0] : null);
      }
      return dflt;
    }

    // Without a slash, the whole name is looked up case-insensitively, and the schema object
    // itself is returned.
    LDAPAttributeSchema def = (LDAPAttributeSchema) schemas.get(name.toLowerCase());
    if (def == null) {
      return dflt;
    }
    return def;
  }

  /**
   * A whole-name lookup gives the definition's text; "names", a space, gives dflt.
   */
  public String getStringValue(String name, String dflt, Spaces spaces) {
    Object val = getValue(name, dflt);
    if (val instanceof Space) {
      return dflt;
    }
    return (val == null ? null : val.toString());
  }

  public void setValue(String name, Object value) {
  }

  /**
   * Maps the code from LDAPAttributeSchema.getSyntax to a short label; 0 and any unlisted code
   * give "unknown".
   */
  public static String syntaxToString(int syntax) {
    switch (syntax) {
    case 2:
      return "binary";

    case 1:
      return "cis";

    case 4:
      return "ces";

    case 6:
      return "int";

    case 3:
      return "telephone";

    case 5:
      return "dn";

    case 0:
    default:
      return "unknown";
    }
  }
}
