/*
 * Minimal SMTP client that writes one message over a socket. initialize() connects, sends helo,
 * mail from, rcpt to and data, and writes the standard headers. Callers may then add headers and
 * write either a plain body through body() or, after setMulti(), MIME parts separated by a
 * boundary, and they finish with close(). An int state guards this order: 0 new, 1 headers open, 2
 * plain body started, 3 multipart, 4 closed or failed.
 */
package com.meltatra.xtl.utils;

import com.meltatra.xtl.Trace;
import com.meltatra.xtl.XTL;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.Socket;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class SmtpClient {
    private Socket socket;
    private BufferedReader in;
    private OutputStream outStream;
    private PrintWriter out;
    /**
     * Any failure in a guarded step sets 4, after which every guarded method refuses to write.
     */
    private int state = 0;
    /**
     * Set by setMulti(); each part is followed by "--" plus this value.
     */
    private String boundary;

    /**
     * One-shot plain message. A failure to open or to end it throws; the steps between report
     * errors only by logging, printing or changing state.
     */
    public static boolean send (String host, int port, String from, String to,
				String subject, String contentType, String bodyText) throws IOException {

	SmtpClient c = new SmtpClient();
	c.initialize (host, port, from, to, subject);
	c.header ("Content-Type", contentType);
	c.body (bodyText);
	c.close();
	return true;
    }

    // Keeps caller-supplied values from starting new SMTP commands or headers
    private static String stripLineBreaks (String value) {
	if (value == null) return null;
	// For example, "a\r\nb" becomes "ab".
	return value.replace ("\r", "").replace ("\n", "");
    }

    /**
     * Flushes pending commands, then reads one reply line and throws only for a 5xx reply, so 4xx
     * replies pass. A closed connection makes readLine() return null and charAt() throw, which
     * callers treat as a failure.
     */
    private void skipResponse() throws IOException {
	out.flush();
	String response = in.readLine();
	if (XTL.isTracing) XTL.trace(Trace.EVAL_DETAIL, "SmtpClient[0x"+Integer.toHexString(hashCode())+"] '"+response+"'");
	if (response.charAt(0) == '5')
	    throw new IOException (response);
    }

    /**
     * Message data goes through this stream, which ends every line with CRLF (as SMTP lines are)
     * and doubles a "." that begins a line, so that the server does not take the line for the end
     * of the data.
     */
    private static class DotStuffingStream extends FilterOutputStream {
	private int last = '\n';

	DotStuffingStream (OutputStream os) { super (os); }

	public void write (int b) throws IOException {
	    if (b == '\n' && last != '\r') out.write ('\r');
	    if (b == '.' && last == '\n') out.write ('.');
	    last = b;
	    out.write (b);
	}
    }

    public void initialize (String smtpServer, int smtpPort, String mailFrom, String rcptTo, String subject)
	throws IOException {
	// Only a fresh client can initialize; any later call is ignored.
	if (state != 0) {
	    System.out.println ("SmtpClient.initialize() called out of sequence: "+state);
	    return;
	}

	// Stripped once and then used in both the envelope commands and the headers.
	mailFrom = stripLineBreaks (mailFrom);
	rcptTo = stripLineBreaks (rcptTo);
	subject = stripLineBreaks (subject);

	try {
	    socket = new Socket (smtpServer, smtpPort);
	    if (socket == null) {
		XTL.log ("Cannot contact: "+smtpServer+"??");
		return;
	    }
	    in = new BufferedReader (new InputStreamReader(socket.getInputStream()));
	    outStream = socket.getOutputStream();
	    out = new PrintWriter (outStream);

	    if (in == null || out == null) {
		XTL.log ("Failed to create streams "+in+" and "+out);
		return;
	    }
	    // Reads the server greeting before sending the first command.
	    skipResponse();

	    // Each command waits for its reply; a 5xx reply jumps to the catch, which sets state 4.
	    out.write ("helo "+InetAddress.getLocalHost().getHostName()+"\r\n");
	    skipResponse();
	    out.write ("mail from: "+mailFrom+"\r\n");
	    skipResponse();
	    out.write ("rcpt to: "+rcptTo+"\r\n");

	    skipResponse();
	    out.write ("data\r\n");
	    skipResponse();
	    outStream = new DotStuffingStream (outStream);
	    out = new PrintWriter (outStream);

	    Locale locale = Locale.getDefault();
	    // k gives the hour as 1 to 24, and m and s are unpadded, so 9:05:07 prints as 9:5:7.
	    SimpleDateFormat df = new SimpleDateFormat ("E, dd MMM yyyy k:m:s z", locale);
	    out.write ("Date: "+df.format(new Date())+"\r\n");
	    out.write ("From: "+mailFrom+"\r\n");
	    out.write ("To: "+rcptTo+"\r\n");
	    out.write ("Subject: "+subject+"\r\n");
	    out.write ("X-Mailer: XTL "+XTL.version+"\r\n");
	    // No blank line has been written yet, so the header block stays open for header() and
	    // setMulti(); body() or setMulti's preamble closes it.
	    out.flush();
	    state = 1;
	} catch (IOException e) {
	    state = 4;
	    throw e;
	}
    }

    /**
     * Not guarded by state: in state 1 this writes a message header and in state 3 a part header.
     * Only the value has its line breaks stripped.
     */
    public void header (String header, String value) {
	out.write (header+": "+stripLineBreaks(value)+"\r\n");
	out.flush();
    }

    public void contentType (String cType) {
	header ("Content-Type", cType);
    }


    public boolean setMulti() {
	// Needs the header block still open (state 1), so it cannot follow body().
	if (state != 1) {
	    XTL.log ("SmtpClient.setMulti() called out of sequence: "+state);
	    return false;
	}

	state = 3;
	String hc1 = Integer.toHexString (hashCode());
	// Built from this client's hash and the XTL class hash; for hashes 1a2b and ff it gives
	// "------------1a2bff1a2b", which is then uppercased.
	boundary = "------------" + hc1 + Integer.toHexString (XTL.class.hashCode()) + hc1;
	boundary = boundary.toUpperCase ();
	header ("MIME-version", "1.0");
	contentType ("multipart/mixed; boundary=\""+boundary+"\"");
	// The leading CRLF ends the message headers; each part writes its own boundary line first.
	out.write ("\r\nThis is a multi-part message in MIME format.\r\n");
	out.flush();
	if (XTL.isTracing) XTL.
            trace(Trace.EVAL_DETAIL, "SmtpClient[0x"+Integer.toHexString(hashCode())+"] multi-part boundary: '"+boundary+"'");
	return true;
    }

    /**
     * Each part writes a boundary line, its own headers, a blank line and its content.
     */
    public void part (String cType, String text, String xferEncoding) {
	if (state != 3) {
	    System.out.println ("SmtpClient.part() called out of sequence: "+state);
	    return;
	}

	try {
	    out.write ("\r\n--"+boundary+"\r\n");
	    contentType (cType);
	    header ("Content-Transfer-Encoding", xferEncoding);
	    out.write ("\r\n");
	    if (text != null) {
		out.write (text);
	    }
	    // Ensures the content ends with a line break, so "abc" gets a CRLF and "abc\n" does not;
	    // another CRLF then comes before the next boundary.
	    if (text == null || text.length() == 0 || text.charAt(text.length()-1) != '\n') {
		out.write ("\r\n");
	    }
	    out.flush();
	} catch (Exception e) {
	    state = 4;
	    e.printStackTrace();
	}
    }

    public void part (String cType, ByteArrayOutputStream text, String xferEncoding) {
	if (state != 3) {
	    System.out.println ("SmtpClient.part() called out of sequence: "+state);
	    return;
	}

	try {
	    out.write ("\r\n--"+boundary+"\r\n");
	    contentType (cType);
	    header ("Content-Transfer-Encoding", xferEncoding);
	    out.write ("\r\n");
	    // The bytes bypass the PrintWriter, so the writer is flushed first to keep the headers
	    // ahead of the content.
	    out.flush();

	    text.writeTo (outStream);
	    // the content goes to standard error only when a developer traces at debug detail
	    if (XTL.isTracing && XTL.tracing(Trace.DEBUG_DETAIL)) text.writeTo(System.err);
	    outStream.flush();

	    out.write ("\r\n");
	    out.flush();
	} catch (Exception e) {
	    state = 4;
	    e.printStackTrace();
	}
    }

    /**
     * Opens a part whose content the caller writes through getWriter(); partTrailer() must follow
     * to end the content's line.
     */
    public void partHeader (String cType, String xferEncoding) {
	if (state != 3) {
	    System.out.println ("SmtpClient.partHeader() called out of sequence: "+state);
	    return;
	}

	try {
	    out.write ("\r\n--"+boundary+"\r\n");
	    contentType (cType);
	    header ("Content-Transfer-Encoding", xferEncoding);
	    out.write ("\r\n");
	    out.flush();
	} catch (Exception e) {
	    state = 4;
	    e.printStackTrace();
	}
    }

    /**
     * Anything written here goes straight into the message data.
     */
    public PrintWriter getWriter() { return out; }

    public void partTrailer() {
	if (state != 3) {
	    System.out.println ("SmtpClient.partTrailer() called out of sequence: "+state);
	    return;
	}

	try {
	    out.write ("\r\n");
	    out.flush();
	} catch (Exception e) {
	    state = 4;
	    e.printStackTrace();
	}
    }

    public void body (String text) {
	// Allowed in state 1 or 2, so repeated calls append more body text.
	if (state < 1 || state > 2) {
	    XTL.log ("SmtpClient.body() called out of sequence: "+state);
	    return;
	}

	try {
	    // Only the first call writes the blank line that ends the header block.
	    if (state == 1) {
		out.write ("\r\n");
		state = 2;
	    }
	    out.write (text);
	    out.flush();
	} catch (Exception e) {
	    state = 4;
	    e.printStackTrace();
	}
    }

    public void body (ByteArrayOutputStream text) {
	if (state < 1 || state > 2) {
	    System.out.println ("SmtpClient.body() called out of sequence: "+state);
	    return;
	}

	try {
	    if (state == 1) {
		out.write ("\r\n");
		// Flushed before the bytes are written to the raw stream, for the same ordering reason as
		// in part().
		out.flush();
		state = 2;
	    }
	    text.writeTo (outStream);
	    outStream.flush();
	} catch (Exception e) {
	    state = 4;
	    e.printStackTrace();
	}
    }

    public void close() throws IOException {
	// A multi-part message ends with the closing boundary.
	if (state == 3) out.write ("\r\n--"+boundary+"--\r\n");
	// Marks the client closed first, so guarded calls refuse even if the terminator fails.
	state = 4;
	try {
	    // The line holding only a dot ends the data section; it goes past the dot-stuffing stream,
	    // and its reply is read before quit is sent.
	    out.write ("\r\n"); out.flush();
	    socket.getOutputStream().write (".\r\n".getBytes());
	    skipResponse();
	    out.write ("quit\r\n");
	    skipResponse();
	    socket.close();
	} catch (IOException e) {
	    // A refused message is no sent one: the caller gets the server's reply.
	    e.printStackTrace();
	    socket.close();
	    throw e;
	}
    }


    /**
     * Sends a fixed test message through the host and port given as arguments.
     */
    public static void main (String args[]) throws IOException {
	if (args.length < 2) {
	    System.out.println ("SmtpClient Test - args:  <host> <port>");
	    System.exit (-1);
	}
	SmtpClient c = new SmtpClient ();
	c.initialize (args[0], Integer.parseInt (args[1]), "sender@mailhost.example", "sender@mailhost.example", "testing smtp client");
	c.body ("Helloooooooo\r\ngoodbye\r\nand ciao\r\n");
	c.close();
    }

}
