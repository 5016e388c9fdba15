/*
 * Round-trips a property set through a directory server on localhost port 3389, which must already
 * be running, covering several values for one key, a $DESC description, a removed key, an unknown
 * set and a refused bind.
 */
package com.meltatra.properties;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * Saves a property set to the slapd that src/test/ldap/slapd.sh starts and loads it back.
 */
public class PropertiesDirManagerTest {
  PropertiesDirManager mgr = new PropertiesDirManager("localhost", 3389, "cn=Manager,dc=example,dc=com", "secret");

  @Test
  public void savesSetAndReadsItBack() throws Exception {
    Properties set = new Properties("dirtest");
    set.setPropertyValue("biff", "one");
    set.addPropertyValue("biff", "two");
    // The biff$DESC key is read back through getPropertyDescription("biff").
    set.addPropertyValue("biff$DESC", "about biff");
    set.setPropertyValue("boff", "x");
    mgr.save(set);
    Properties back = mgr.load("dirtest", null, null);
    assertEquals("[one, two]", back.getPropertyValues("biff", true, false).toString());
    assertEquals("about biff", back.getPropertyDescription("biff"));
    assertEquals("x", back.getProperty("boff"));
    set.remove("boff");
    mgr.save(set);
    // Saving again after remove drops boff from the stored set.
    assertNull(mgr.load("dirtest", null, null).getProperty("boff"));
    assertNull(mgr.load("nosuchset", null, null));
    try {
      // A wrong password surfaces as an IOException carrying the server's Invalid credentials
      // text.
      new PropertiesDirManager("localhost", 3389, "cn=Manager,dc=example,dc=com", "wrong").save(set);
      fail("a refused bind is no save");
    } catch (java.io.IOException ex) {
      assertTrue(ex.getMessage(), ex.getMessage().contains("Invalid credentials"));
    }
  }
}
