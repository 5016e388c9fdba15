/*
 * Callback invoked with an event and its actual delay in milliseconds.
 */
package com.meltatra.xtl;

public interface TimeoutHandler {
    public void timeoutExpired(Object event, long delayInMillisActual);
}
