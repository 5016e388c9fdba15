/*
 * Exercises Timer: four timeouts are armed with a handler that prints each expiry, one key is
 * re-armed, two keys are disarmed, and main then waits for the rest to fire. The tick interval
 * comes from "timer.tick.interval", defaulting to 5000 ms.
 */
package com.meltatra.xtl.core;

import com.meltatra.xtl.TimeoutHandler;
import com.meltatra.xtl.XTL;

public class TimerTester implements TimeoutHandler {
	
	public synchronized void timeoutExpired(Object data, long duration) {
		
		System.out.println("Timeout expired:  "+this +
			"  after: "+duration +
			"  data: " + data);
	}
	
	public static void main(String[] args) {
		
		long interval = 5000;
		
		try {
			interval = Long.parseLong(XTL.getXtlProperty("timer.tick.interval", 
				"5000"));
		}
		catch (Exception ex) { }
		
		Timer.debugMode = true;
		Timer.init(interval);
		
		TimerTester tester = new TimerTester();
		
		Timer.armTimer(tester, "tst1", 20000, "20 secs");
		Timer.armTimer(tester, "tst2", 10000, "10 secs");
		Timer.armTimer(tester, "tst3", 30000, "30 secs");
		// Re-arming "tst1" replaces its 20 s timeout with a 120 s one.
		Timer.armTimer(tester, "tst1", 120000, "120 secs");
		
		try {
			Thread.sleep(15000);
			// At about 15 s "tst2" (10 s) may already have fired, so its disarm can report it not
			// armed. "tst1" is cancelled, and "tst3" fires around 30–35 s, before main returns at
			// about 60 s.
			Timer.disarmTimer("tst1");
			Timer.disarmTimer("tst2");
			Thread.sleep(45000);
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
	}
}
