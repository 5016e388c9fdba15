/*
 * Caps the number of distinct concurrent users. validate admits a new user id only while the table
 * holds fewer than maxUsers entries. Every successful validation, new or repeat, arms an hour-long
 * Timer entry keyed on the user id. If no later validation re-arms it, timeoutExpired removes the
 * user and frees a slot. init must run first, or validateUser refuses everyone, and Timer.init
 * must run for users ever to expire.
 */
package com.meltatra.xtl.core;

import com.meltatra.xtl.TimeoutHandler;
import com.meltatra.xtl.Trace;
import com.meltatra.xtl.XTL;

import java.util.Hashtable;

/**
 * Keeps track of concurrent users so that a maximum number
 * of users can be enforced.  A user is dropped after a
 * period without validation.
 *
 */

public class UsersControl implements TimeoutHandler {

	/**
	 * Class interface to application users controller.
	 */
	
	protected static UsersControl controller = null;
	
	/**
	 * Called by the controlling application to create
	 * the users controller.
	 */
	
	public static void init() {
		
		if (controller == null)
			controller = new UsersControl();
	}
	
	/**
	 * Called to add (or check) a user to the list of concurrent
	 * users.
	 */
	
	public static boolean validateUser(String userId, int maxUsers) {
		
		if (controller == null)
			return false;
		else
			return controller.validate(userId, maxUsers);
	}
	
	
	/**
	 * Only the keys matter; each value is an empty-string marker.
	 */
	protected Hashtable users = new Hashtable();
	
	
	/**
	 * See {@link #validateUser validateUser()}
	 */
	
	public synchronized boolean validate(String userId, int maxUsers) {
		
		if (userId == null)
			return false;
		
		if (XTL.isTracing)
			XTL.trace(Trace.EVAL_DETAIL2, 
				"UsersControl.validateUser(" +userId+")");
			
		if (users.get(userId) == null) {
			
			// Equality test: a maxUsers below the current count, or negative, never matches, so
			// new users are then admitted.
			if (users.size() == maxUsers)
				return false;
			
			users.put(userId, "");
		}
			
		long period = 3600000;
			
		if (XTL.isTracing)
			XTL.trace(Trace.EVAL_DETAIL2, 
				"UsersControl.validateUser: start timing user " + userId +
				" for " + period + " msecs");
			
		// Re-arming under the same key restarts the hour, so a user who validates at least hourly
		// is never dropped.
		Timer.armTimer(this, userId, period, userId);
		
		return true;
	}
	
	/**
	 * TimeoutHandler:HandleTimeout
	 *
	 * A user has not been validated within the timeout period.  Remove
	 *
	 * @param data		the userId
	 * @param period	the length of the timeout period
	 */
	
	public synchronized void timeoutExpired(Object data, long period) {
		
		String userId = (String) data;
		
		if (XTL.isTracing)
			XTL.trace(Trace.EVAL_DETAIL2,
				"UsersControl.timeoutExpired: user expired: " + userId);
				
		// Frees a slot for the next new user.
		users.remove(userId);
	}
}
