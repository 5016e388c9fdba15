/*
 * Declares the logging callback, taking either a plain message or an exception with a message.
 */
package com.meltatra.properties;

public interface Logger
{
    /**
     * Log given message
     *
     * @param message String
     */
    public void log(String message);

    /**
     * Log given exception and its associated message.
     *
     * @param ex Exception
     * @param message String
     */
    public void log(Exception ex, String message);
}
