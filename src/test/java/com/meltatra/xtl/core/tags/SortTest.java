/*
 * Sorts rows whose first column is a key and whose other columns are sort fields, all three
 * flagged true, with French collation.
 */
package com.meltatra.xtl.core.tags;

import com.meltatra.xtl.Listing;

import java.util.Vector;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

/**
 * Rows sorted on several fields, in a language's order.
 */
public class SortTest {

  @Test
  public void sortsOnEveryFieldInItsLanguage() {
    Sort sort = new Sort();
    sort.orders = new boolean[] { true, true, true };
    sort.setCollator("fr", null);
    Vector rows = new Vector();
    rows.addElement(new String[] { "k1", "a", "x", "1" });
    rows.addElement(new String[] { "k2", "b", "x", "5" });
    rows.addElement(new String[] { "k3", "a", "x", "9" });
    Listing sorted = sort.doSort(rows).getListing(null, null);
    String keys = "";
    while (sorted.next())
      keys += sorted.getStringValue("value", null, null) + " ";
    // k1 and k3 tie on a and x, so the third field decides, 1 before 9, and k2 comes last on b.
    assertEquals("k1 k3 k2 ", keys);
  }
}
