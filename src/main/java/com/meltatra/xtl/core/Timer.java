/*
 * Runs a daemon thread that wakes every tickInterval ms and scans a Hashtable of armed timeouts
 * keyed by caller-chosen keys. Each timeout whose expiration has passed is removed, and its
 * handler's timeoutExpired is called with the stored data and duration. Static init creates the
 * shared timer, whose constructor starts the thread; armTimer and disarmTimer delegate to it and
 * do nothing before init. Arming an existing key replaces its timeout. Expiry is checked only at
 * ticks, so a timeout fires up to one tickInterval late, and handlers run on the timer thread.
 */
package com.meltatra.xtl.core;

import com.meltatra.xtl.TimeoutHandler;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * This class is responsible for tracking timeouts associated
 * with sessions and users.  It is a daemon thread started
 * by a top level application when timeout processing
 * is needed.  Debug output is printed when
 * {@link #debugMode debugMode} is true.
 *
 */

public class Timer extends Thread {

	/**
	 * When true, arming, disarming and every tick print the timeout table to standard output, and
	 * a failed disarm prints to standard error.
	 */
	public static boolean debugMode = false;
	
	// ****************************************************************
	// Timeout Class
	
	class Timeout {
		
		TimeoutHandler handler		= null;
		/**
		 * Absolute wall-clock milliseconds, fixed when the timeout is created.
		 */
		long expiration = -1;
		Object data						= null;
		long duration				= 0;
		
		Timeout(TimeoutHandler handler, long duration, Object data) {
			this.handler = handler;
			// E.g. armed at time 1000 with duration 300000, it expires at 301000 and fires on the
			// first tick after that.
			expiration = System.currentTimeMillis() + duration;
			this.data = data;
			this.duration = duration;
		}
		
		public String toString() {
			return "[TIMEOUT: "+
				"hnd="+handler +", "+
				"exp="+expiration+", "+	
				"dur="+duration+", "+
				"dat="+data;
		}
	}
	
	
	/**
	 * Class interface methods for creating a timer, arming and
	 * disarming timeouts.  During the existence of the timer
	 * timeouts can be added or removed.  The timer checks
	 * for expired timeouts once every tick interval.
	 *
	 * @param tickInterval	the interval between timer ticks in msecs
	 */
	
	protected static Timer timer = null;
	
	/**
	 * Each call creates and starts a new thread and points the static methods at it; timeouts
	 * armed on an earlier timer stay in that timer's own table.
	 */
	public static void init(long tickInterval) {
		
		timer = new Timer(tickInterval);
	}
	
	/**
	 * Class interface method for arming a timer. See {@link #init init()}.
	 *
	 * @param handler	the handler to be notified when the
	 *					timeout expires
	 * @param key		a unique context to use to identify the timeout.
	 *					if a second timeout with the same key is set
	 *					the timeout is replaced
	 * @param duration	the duration of the timeout in msecs
	 * @param data		optional data sent to the handler
	 */
	
	public static void armTimer(TimeoutHandler handler, Object key, 
		long duration, Object data) {
		
		if (timer != null)
			timer.arm(handler, key, duration, data);
	}

	
	/**
	 * Class interface method for disarming a timer. See {@link #init init()}
	 *
	 * @param key		the unique context originally passed to
	 *					{@link #armTimer armTimer()}
	 */
	
	public static void disarmTimer(Object key) {
		
		if (timer != null)
			timer.disarm(key);
	}
	
	
	/**
	 * See {@link #init init()}
	 */
	
	protected Hashtable timeouts = new Hashtable();
	/**
	 * Milliseconds between scans; the constructor overwrites this default.
	 */
	protected long tickInterval	= 1000;
	
	public Timer(long tickInterval) {
		
		super("Timer");
		// A daemon thread doesn't keep the JVM alive once the application threads end.
		setDaemon(true);
		
		this.tickInterval = tickInterval;
		// Ticking begins inside the constructor, before init returns.
		start();
	}
	
	/**
	 * See {@link #armTimer armTimer()}
	 */
	
	protected synchronized void arm(TimeoutHandler handler, Object key, 
		long duration, Object data) {
		
		timeouts.get(key);
		
		Timeout t = new Timeout(handler, duration, data);
		
		// put replaces any timeout already under this key, so re-arming restarts the countdown and
		// drops the old handler and data.
		timeouts.put(key, t);
		
		// debug
		
		if (debugMode)
			System.out.println("\nArmed timer: "+key + " = " + t);
	}
	
	/**
	 * See {@link #disarmTimer disarmTimer()}
	 */
	
	protected void disarm(Object key) {
		
		// An unknown key changes nothing apart from an optional debug message.
		Object timeout = timeouts.get(key);
		
		if (timeout == null) {
			
			if (debugMode)
				System.err.println("ERROR: Cannot disarm timer on "+this +
					" with key "+key+": timeout not armed");
				
			return;
		}
			
		// Once removed, the handler is not called for this key unless it is armed again.
		timeouts.remove(key);
		
		// debug
		
		if (debugMode)
			System.out.println("\nDisarmed timer: "+key);
	}
	
	/**
	 * Thread:Run
	 */
	
	public void run() {
		
		// Sleep for tickInterval ticking away while keeping
		// an eye on the time to detect timeouts
		
		while (true) {
			
			// sleep
			
			try {
				// An interrupt is ignored and only makes this scan run early.
				Thread.sleep(tickInterval);
			}
			catch (InterruptedException ex) { }
			
			// One timestamp per tick is compared against every entry.
			long time = System.currentTimeMillis();
			
			// debug
			
			if (debugMode)
				System.out.println("\nTimeouts = ");
			
			// scan through timeouts
			
			for (Enumeration e = timeouts.keys(); e.hasMoreElements();) {
			
				Object key = e.nextElement();
				Timeout timeout = (Timeout) timeouts.get(key);
				// A key disarmed since the scan began has no timeout left
				if (timeout == null)
					continue;
				
				// debug
				
				if (debugMode)
					System.out.println("  "+key+" = "+timeout);
				
				// Strict comparison: a timeout whose expiration equals the tick time waits for the
				// next tick.
				if (timeout.expiration < time) {
					
					if (debugMode)
						System.out.println("Expiring timeout: "+key+
							" = "+timeout);
				
					// The entry is removed before the handler runs, so a handler that re-arms the
					// same key installs a new entry that this removal doesn't delete; a timeout
					// armed again since the lookup above stays, and the old one doesn't fire.
					synchronized (timeouts) {
						if (timeouts.get(key) != timeout)
							continue;
						timeouts.remove(key);
					}
					timeout.handler.timeoutExpired(timeout.data,
						timeout.duration);
				}
			}
		}
	}
}
