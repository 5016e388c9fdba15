/*
 * Evaluates a mail-sending tag. It reads host, port, addresses, subject, mode and storage
 * parameters, then opens an SmtpClient. In multi mode it stores the open client for later part
 * tags. Otherwise it renders the tag's children into a wrapper element and sends that content as a
 * single text or HTML body, then closes the client.
 */
package com.meltatra.xtl.smtp;

import com.meltatra.dom.Document;
import com.meltatra.dom.HtmlTraversal;
import com.meltatra.xtl.Spaces;
import com.meltatra.xtl.Trace;
import com.meltatra.xtl.XTL;
import com.meltatra.xtl.core.tags.AttrValueElement;
import com.meltatra.xtl.dom.XTLElement;
import com.meltatra.xtl.utils.SmtpClient;

import org.w3c.dom.Element;

public class Smtp extends XTLElement {

    public Smtp() {
    }

    public  boolean eval (Spaces parent, Document target, Element current) {
	try {
            String p = ((current != null) ? current.getNodeName() : "null");
	    String host = getNamedParam ("host", parent, "localhost", "smtp-host.default");
	    String portStr = getNamedParam ("port", parent, "25", "smtp-port.default");
	    int port = 25;
	    // A non-numeric port keeps the default, so "abc" gives port 25.
	    try { port = Integer.parseInt(portStr); } catch (Exception ex) { }
	    String from = getNamedParam ("from", parent, null);
	    String to = getNamedParam ("to", parent, null);
	    String subject= getNamedParam ("subject", parent, null);
	    String mode = getNamedParam ("mode", parent, "text");
	    String id = getNamedParam ("id", parent, "local");
	    String name = getNamedParam ("name", parent, "##[smtp-client]##");

	    if (XTL.isTracing) XTL.
		trace(Trace.EVAL, getTagName()+"["+p+"] From: '"+from+"', To: '"+to+"', Subject: '"+subject+"', mode="+mode+", id="+id+", name="+name);

	    boolean status = true;
	    SmtpClient client = new SmtpClient();
            client.initialize (host, port, from, to, subject);
	    // Multi mode leaves the message open: the client is stored under id and name so that later
	    // part tags can fetch it with the same pair, and one of them must close it.
	    if (mode.equals("multi")) {
		status = client.setMulti();
		parent.setValue(id, name, client);
	    } else {
		AttrValueElement newElem=new AttrValueElement();
		newElem.init(target, "wrapper-xtl:smtpbody");
		// Children are evaluated into newElem rather than into target, so their output becomes the
		// message body.
		status = stepChildren(parent, target, newElem);

		// When child evaluation reports failure, no body is written.
		if (status) {
		    if (mode.equals("text")) {
			String body = newElem.getNodeValue (true);
			client.body (body);
			client.close();
		    } else if (mode.equals("html")) {
			client.contentType ("text/html; charset=us-ascii;");
			client.body ("");
			HtmlTraversal ht = new HtmlTraversal (client.getWriter());
			newElem.traverse (ht);
			client.close();
		    }
		}
	    }

            return status;

        } catch (Exception ex) {
            // A refused connection or a refused command shows as the tag's exception.
            return doExcept (ex.getClass().getName(), ex.getMessage(), parent, target, current);
        }
    }

}
