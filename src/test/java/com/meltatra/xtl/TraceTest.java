package com.meltatra.xtl;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

/**
 * The trace level names that a level spec turns on.
 */
public class TraceTest {

  @Test
  public void allTurnsOnEveryLevel() {
    assertEquals(Trace.level2name, new Trace("ALL").getNames());
  }
}
