/*
 * Feeds hand-built LDAP attribute sets and schema entries to the spaces and listings over them,
 * checking which names give a value and which fall back to the default, and how a prefix narrows a
 * schema listing.
 */
package com.meltatra.xtl.ldap.spaces;

import com.meltatra.xtl.Listing;

import netscape.ldap.LDAPAttribute;
import netscape.ldap.LDAPAttributeSchema;
import netscape.ldap.LDAPAttributeSet;
import netscape.ldap.LDAPObjectClassSchema;
import netscape.ldap.LDAPSchema;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The LDAP spaces' answers to names that their values don't hold.
 */
public class LdapSpacesTest {

  @Test
  public void stringLookupsOutsideTheValuesGiveTheDefault() {
    LDAPAttributeSet set = new LDAPAttributeSet();
    set.add(new LDAPAttribute("mail", new String[] { "a@x", "b@x" }));
    AttributeSetListing listing = new AttributeSetListing(set);
    listing.next();
    // After next, a numeric name indexes the values of the one attribute, mail, from 0: 1 gives
    // b@x, while 2 and -1 fall outside and give the default.
    assertEquals("b@x", listing.getStringValue("1", "none", null));
    assertEquals("none", listing.getStringValue("2", "none", null));
    assertEquals("none", listing.getStringValue("-1", "none", null));

    AttributeSpace attr = new AttributeSpace(set.getAttribute("mail"));
    // value gives the attribute's first value, and an empty name gives the default.
    assertEquals("a@x", attr.getStringValue("value", "none", null));
    assertEquals("none", attr.getStringValue("", "none", null));

    LDAPAttributeSchema cn = new LDAPAttributeSchema("cn", "2.5.4.3", "common name", LDAPAttributeSchema.cis, false);
    AttributeDefinitionSpace defs = new AttributeDefinitionSpace(java.util.Collections.enumeration(java.util.Arrays.asList(cn)));
    // cn/oid picks one field of the cn definition, bare cn gives the whole definition's string
    // form, and cn/names gives the default.
    assertEquals("2.5.4.3", defs.getStringValue("cn/oid", "none", null));
    assertEquals(cn.toString(), defs.getStringValue("cn", "none", null));
    assertEquals("none", defs.getStringValue("cn/names", "none", null));
  }

  @Test
  public void schemaListingsTakeThePrefix() {
    LDAPSchema schema = new LDAPSchema();
    schema.addObjectClass(new LDAPObjectClassSchema("person", "2.5.6.6", "top", "a person",
      new String[] { "sn", "cn" }, new String[] { "description", "seeAlso" }));
    SchemaSpace space = new SchemaSpace(schema, "cn=schema");
    // With prefix c, only cn of the must attributes sn and cn is listed.
    Listing must = space.getListing("oc[person]must", "c", null);
    assertTrue(must.next());
    assertEquals("cn", must.getStringValue("value", null, null));
    assertFalse(must.next());
  }
}
