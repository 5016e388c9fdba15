/*
 * Drops a session from a sessions Space when it stays suspended longer than a timeout.
 * suspendSession arms a Timer entry keyed on the session id, and resumeSession disarms it. If the
 * entry fires first, timeoutExpired clears that session's value in the space. One shared
 * controller is created by init, and the static suspend and resume do nothing before that.
 * Timer.init must also have run, because Timer.armTimer does nothing without a timer. The period
 * comes from the "session.timeout" property, with 300000 ms as the fallback.
 */
package com.meltatra.xtl.core;

import com.meltatra.xtl.Space;
import com.meltatra.xtl.TimeoutHandler;
import com.meltatra.xtl.Trace;
import com.meltatra.xtl.XTL;

/**
 * Manages sessions held in a space.  A suspended session is
 * removed from the space if it isn't resumed within the
 * timeout period.
 *
 */

public class SessionControl implements TimeoutHandler {

	/**
	 * Class interface to application session controller.
	 */
	
	protected static SessionControl controller = null;
	
	/**
	 * Called by the controlling application to indicate
	 * the sessions space that needs control.  
	 * {@link #suspend suspend} and {@link #resume resume} do
	 * nothing until this has been called.
	 *
	 * @param sessions		the {@link com.meltatra.xtl.Space Space}
	 * 						containing all sessions
	 */
	public static void init(Space sessions) {
		
		// Only the first call creates the controller, so a later call with another space is
		// ignored and the controlled space can't be swapped.
		if (controller == null)
			controller = new SessionControl(sessions);
	}
	
	/**
	 * This class method is called whenever the client of the session
	 * goes inactive.  The method enforces
	 * a timeout on the session.  If the session isn't resumed
	 * within the timeout period it is removed.
	 *
	 * @param sessionId		the name of the session
	 */
	
	public static void suspend(String sessionId) {
		
		if (controller != null)
			controller.suspendSession(sessionId);
	}
	
	/**
	 * This class method is called whenever the client of the session
	 * goes active again.
	 *
	 * @param sessionId		the name of the session
	 */
	
	public static void resume(String sessionId) {
		
		if (controller != null)
			controller.resumeSession(sessionId);
	}
	
	
	/**
	 * Space whose entries, keyed by session id, are cleared when their suspension times out.
	 */
	protected Space sessions;
	
	/**
	 * Private constructor, see {@link #init init()}
	 */
	
	private SessionControl(Space sessions) { 
		
		this.sessions = sessions;
	}
	
	/**
	 * See {@link #suspend suspend()}
	 */
	
	public synchronized void suspendSession(String sessionId) {
		
		if (sessionId == null)
			return;
		
		String periodStr = XTL.getXtlProperty("session.timeout", 
			"300000");
		
		long period = 300000;
		
		// A non-numeric property throws here, the exception is swallowed, and period keeps 300000.
		try {
			period = Long.parseLong(periodStr);
		}
		catch (Exception e) { }
		
		if (XTL.isTracing)
			XTL.trace(Trace.EVAL_DETAIL2, 
				"SessionControl.suspendSession(" +sessionId+")" +
				" for " + period + " msecs");
			
		// The session id is both key and data: the key lets resumeSession disarm it, and the data
		// comes back to timeoutExpired. Suspending again before expiry replaces the entry and
		// restarts the full period.
		Timer.armTimer(this, sessionId, period, sessionId);
	}
	
	/**
	 * TimeoutHandler:HandleTimeout
	 *
	 * A session has been suspended but now timed out.  Destroy
	 *
	 * @param data		the sessionId
	 * @param period	the length of the timeout period
	 */
	
	public synchronized void timeoutExpired(Object data, long period) {
		
		// data is the session id that suspendSession handed to armTimer.
		String sessionId = (String) data;
		
		// A null value asks the space to drop the entry; BasicSpace.setValue removes the name when
		// the value is null.
		sessions.setValue(sessionId, null);
		
		if (XTL.isTracing)
			XTL.trace(Trace.EVAL,
				"SessionControl removing session " + sessionId +
				" after " + period + " msecs");
	}
	
	/**
	 * See {@link #resume resume()}
	 */
	
	public synchronized void resumeSession(String sessionId) {
		
		if (sessionId == null)
			return;
		
		if (XTL.isTracing)
			XTL.trace(Trace.EVAL_DETAIL2,
				"SessionControl.resumeSession(" +sessionId+")");
			
		// Resuming a session that isn't suspended, or has already expired, only reaches
		// Timer.disarm's not-armed branch and changes nothing.
		Timer.disarmTimer(sessionId);
	}

	
}
