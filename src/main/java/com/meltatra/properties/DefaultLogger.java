/*
 * Implements Logger by printing each message as one line, to standard error by default; the
 * autoflushing PrintWriter sends every line out at once.
 */
package com.meltatra.properties;

import java.io.OutputStream;
import java.io.PrintWriter;

class DefaultLogger implements Logger
{
    protected PrintWriter output = null;

    public DefaultLogger() {
          this(System.err);
    }

    public DefaultLogger(OutputStream output) {
        this.output = new PrintWriter(output, true);
    }

    public void log(String message) {
        output.println(message);
    }

    public void log(Exception ex, String message) {
        // Prints the exception's message, a colon, then the given message.
        output.println(ex.getMessage()+": "+message);
    }
}
