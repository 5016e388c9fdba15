/*
 * Logger that prints messages, exception messages and LDAP trace output as lines on one
 * PrintStream, which is standard error by default.
 */
package com.meltatra.xtl.utils;

import java.io.PrintStream;

public class DefaultLogger implements Logger, com.meltatra.properties.Logger
{
    protected PrintStream output = null;

    public DefaultLogger() {
	this(System.err);
    }

    public DefaultLogger(PrintStream output) {
	this.output = output;
    }

    public void log(String msg) {
	output.println(msg);
    }

    public void log(Exception ex, String msg) {
	// Only the exception's message is printed, not its stack trace; a null message prints as
	// "null".
	output.println("" + ex.getMessage() + ": " + msg);
    }

    public void write(String buf){
	output.println("[LDAP]: " + buf);
    }
}
