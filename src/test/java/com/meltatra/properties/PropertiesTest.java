/*
 * Checks values in a property set and in a MultiStringTable, and that lines written by
 * PropertiesFileManager.printMultiLine are read back unchanged by PropertiesReader.readMultiLine.
 */
package com.meltatra.properties;

import java.io.PrintWriter;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.Collections;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/**
 * Property values as they are substituted, counted, listed, removed and written to a file.
 */
public class PropertiesTest {

  @Test
  public void freshValuesSubstituteCountAndList() {
    Properties props = new Properties("fresh");
    props.setPropertyValue("a", "1");
    // Each $a$ is replaced by a's value when x is read, so getProperty("x") gives 1-1.
    props.setPropertyValue("x", "$a$-$a$");
    props.addPropertyValue("m", "one");
    props.addPropertyValue("m", "two");
    assertEquals(2, props.numberOfValues("m", true));
    // Names come in the order the keys were first set.
    assertEquals("[a, x, m]", Collections.list(props.getPropertyNames()).toString());
    assertEquals("1-1", props.getProperty("x"));
  }

  @Test
  public void removingEveryValueRemovesTheKey() {
    MultiStringTable table = new MultiStringTable();
    table.add("k", "one");
    table.add("k", "two");
    table.remove("k", "one");
    table.remove("k", "two");
    assertNull(table.getOne("k"));
  }

  static String readBack(String text) {
    return new PropertiesFileManager.PropertiesReader(new StringReader(text)).readMultiLine();
  }

  @Test
  public void longLinesWithBackslashesReadBackAsWritten() {
    PropertiesFileManager mgr = new PropertiesFileManager();
    // k= plus 76 a's puts the backslash at index 78 in the first line, and 77 a's put it at index
    // 79 in the second; printMultiLine may split these long lines, and reading them back must
    // rejoin them exactly.
    String[] lines = { "k=" + new String(new char[76]).replace('\0', 'a') + "\\bcd" + new String(new char[90]).replace('\0', 'e'),
                       "k=" + new String(new char[77]).replace('\0', 'a') + "\\bcd" };
    for (int i = 0; i < lines.length; i++) {
      StringWriter out = new StringWriter();
      mgr.printMultiLine(new PrintWriter(out, true), lines[i]);
      assertEquals(out.toString(), lines[i], readBack(out.toString()));
    }
    // A line holding only a backslash continues into the next and adds nothing, while a doubled
    // backslash at the end of a line is literal and ends the entry.
    assertEquals("k=v", readBack("\\\nk=v\n"));
    assertEquals("\\\\", readBack("\\\\\n"));
  }
}
