/*
 * Arms and disarms 50 rotating keys with zero delay for 1.5 seconds while the timer runs, then
 * checks that the timer thread is still alive and still fires a fresh timeout within 200 ms.
 */
package com.meltatra.xtl.core;

import com.meltatra.xtl.TimeoutHandler;

import java.util.Vector;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Timeouts disarmed and armed again while the timer scans its table.
 */
public class TimerTest {

  @Test
  public void keepsTickingWhileTimeoutsChange() throws Exception {
    final Vector fired = new Vector();
    TimeoutHandler handler = new TimeoutHandler() {
      public void timeoutExpired(Object data, long duration) { fired.addElement(data); }
    };
    Timer timer = new Timer(1);
    long end = System.currentTimeMillis() + 1500;
    for (int i = 0; System.currentTimeMillis() < end; i++) {
      timer.arm(handler, "k" + (i % 50), 0, "old");
      timer.disarm("k" + (i % 50));
    }
    assertTrue(timer.isAlive());
    timer.arm(handler, "last", 0, "last");
    Thread.sleep(200);
    // fired may also hold old entries that expired before their disarm, so the test checks for
    // last only.
    assertTrue(fired.toString(), fired.contains("last"));
  }
}
