/*
 * Sets up local, global and properties spaces with curly enclosures and evaluates substitution
 * strings against them: an unqualified name, a named space, a # default, a nested name and a
 * property set key, plus text that gives no substitution at all.
 */
package com.meltatra.xtl.dom;

import com.meltatra.xtl.Spaces;
import com.meltatra.xtl.XTL;
import com.meltatra.xtl.core.spaces.BasicSpace;
import com.meltatra.xtl.core.spaces.BasicSpaces;
import com.meltatra.xtl.core.spaces.PropertiesSpace;

import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/**
 * The substitution forms that attributes take, as XtlAdmin sets them up (curly enclosures).
 */
public class SubstitutionTest {
  static Spaces spaces;

  @BeforeClass
  public static void setUp() {
    // Set before any string is parsed so that {...} marks a substitution.
    Substitution.setCurlyEnclosures(true);
    com.meltatra.properties.Properties.setFileManager(new com.meltatra.properties.PropertiesFileManager());
    XTL.setSpacePaths(new String[] { "local", "global" });
    spaces = new BasicSpaces("top");
    spaces.addSpace("local", new BasicSpace());
    spaces.addSpace("global", new BasicSpace());
    spaces.addSpace("properties", new PropertiesSpace());
    spaces.setValue("local", "who", "Ann");
    spaces.setValue("local", "key", "who");
    spaces.setValue("global", "site", "example");
  }

  static String subst(String s) {
    return Substitution.makeSubstitution(s).eval(spaces);
  }

  @Test
  public void namesSpacesAndDefaults() {
    assertEquals("Hi Ann!", subst("Hi {who}!"));
    assertEquals("example", subst("{global|site}"));
    assertEquals("none", subst("{local|missing#none}"));
    // The inner {key} evaluates to who first, so the outer one reads local|who, which is Ann.
    assertEquals("Ann", subst("{local|{key}}"));
  }

  @Test
  public void missingNameWithNoDefaultIsNull() {
    assertNull(new BasicSpace().getStringValue("nosuch", null, null));
  }

  @Test
  public void plainTextIsNoSubstitution() {
    // Text with no enclosure, and the empty string, give null rather than a Substitution.
    assertNull(Substitution.makeSubstitution("plain text"));
    assertNull(Substitution.makeSubstitution(""));
  }

  @Test
  public void propertySetKey() {
    // admin[...] names a key inside the admin property set, loaded through the file manager
    // installed in setUp.
    assertEquals("TagClassesLists", subst("{properties|admin[xtl.template.classes.lists]}"));
  }
}
