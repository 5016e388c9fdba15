/*
 * Writes each log message as one line to a PrintWriter that wraps either System.err or a stream
 * the caller supplies.
 */
package com.meltatra.xtl;

import com.meltatra.xtl.utils.Logger;

import java.io.OutputStream;
import java.io.PrintWriter;

/**
 * DefaultLogger is an implementation of the Logger interface.
 * One constructor sends messages to System.err. The other allows
 * an output stream as an argument.
 */
public class DefaultLogger implements Logger {
    protected PrintWriter output=null; /* Output stream */
    /**
     * The constructor
     */
    public DefaultLogger() {
	// Goes through the stream constructor so that System.err gets the same auto-flushing
	// PrintWriter wrapper.
	this(System.err); /* Do this to get auto-flushing */
    }
    /**
     * The constructor.
     * @param output OutputStream to write to.
     */
    public DefaultLogger(OutputStream output) {
	// The true flag makes each println flush, so messages appear at once without an explicit
	// flush.
	this.output=new PrintWriter(output,true);
    }
    /**
     * Log a message
     * @param message logging message
     */
    public void log(String message) {
	output.println(message);
    }
    /**
     * Log an Exception
     * @param ex Exception to be logged
     * @param message logging message
     */
    public void log(Exception ex, String message) {
	// The exception's message comes first; when getMessage returns null, string concatenation
	// prints "null: " before the text.
	output.println(ex.getMessage()+": "+message);
    }
    /**
     * Write a message without a logging-specific prefix
     * @param message String to write
     */
    public void write(String message) {
	output.println(message);
    }
}
