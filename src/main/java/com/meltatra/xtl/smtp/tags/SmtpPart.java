/*
 * Evaluates a tag that adds to, or closes, a multi-part message whose SmtpClient an earlier tag
 * stored under id and name. Close mode ends the message. Base64 mode attaches a separately stored
 * object. Text and html modes render the tag's children as a part.
 */
package com.meltatra.xtl.smtp.tags;

import com.meltatra.dom.Document;
import com.meltatra.dom.HtmlTraversal;
import com.meltatra.xtl.Spaces;
import com.meltatra.xtl.Trace;
import com.meltatra.xtl.XTL;
import com.meltatra.xtl.core.tags.AttrValueElement;
import com.meltatra.xtl.dom.XTLElement;
import com.meltatra.xtl.ldap.Util;
import com.meltatra.xtl.utils.SmtpClient;

import org.w3c.dom.Element;

public class SmtpPart extends XTLElement {

    public SmtpPart() {
    }

    public  boolean eval (Spaces parent, Document target, Element current) {
	try {
            String p = ((current != null) ? current.getNodeName() : "null");
	    String mode = getNamedParam ("mode", parent, "text");
	    String id = getNamedParam ("id", parent, "local");
	    String name = getNamedParam ("name", parent, "##[smtp-client]##");
	    String contentType = getNamedParam ("content-type", parent, null);

	    if (XTL.isTracing) XTL.
		trace(Trace.EVAL, getTagName()+"["+p+"] mode="+mode+", id="+id+", name="+name+", Content-Type: '"+contentType+"'");

	    boolean status = true;
	    Object obj = parent.getValue(id, name);
	    SmtpClient client = (obj instanceof SmtpClient) ? (SmtpClient)obj : null;
	    // Without a stored SmtpClient the tag returns false before anything is written.
	    if (client == null) {
		return false;
	    }

	    if (mode.equals("close")) {
		client.close();
	    } else if (mode.equals("base64")) {
		// obj-id and obj-name locate the attachment in the same space lookup that was used for the
		// client.
		String objId = getNamedParam ("obj-id", parent, null);
		String objName = getNamedParam ("obj-name", parent, null);
		obj = parent.getValue (objId, objName);
		if (obj == null) {
                    if (XTL.isTracing) XTL.
                        trace(Trace.EVAL, getTagName()+"["+p+"] NO OUTPUT!");
		    // A missing object still produces a part, with no content, so the boundary sequence
		    // continues.
		    client.part(contentType, (String) null, "base64");
		} else if (obj instanceof byte[]) {
		    // Byte arrays are base64 encoded before being written, which keeps binary data intact
		    // in a text message.
		    client.part(contentType, Util.base64Encode((byte[])obj), "base64");
		} else {
		    // Any other object is sent as its toString() text with 7bit encoding, even though the
		    // mode was base64.
		    client.part(contentType, obj.toString(), "7bit");
		}
	    } else {
		// Defaults apply only when no content-type was given; modes other than html and text leave
		// it null.
		if (contentType == null) {
		    if (mode.equals("html")) {
			contentType = "text/html; charset=us-ascii;";
		    } else if (mode.equals("text")) {
			contentType = "text/plain; charset=us-ascii;";
		    }
		}

		AttrValueElement newElem=new AttrValueElement();
		newElem.init(target, "wrapper=xtl:smtp-partbody");
		status = stepChildren(parent, target, newElem);

		// Modes other than text and html write nothing at this point.
		if (status) {
		    if (mode.equals("text")) {
			String body = newElem.getNodeValue (true);
			client.part (contentType, body, "7bit");
		    } else if (mode.equals("html")) {
			// HTML parts are streamed: the part header is written, the element tree is serialised
			// directly into the client's writer, and partTrailer() ends its last line.
			client.partHeader (contentType, "7bit");
			HtmlTraversal ht = new HtmlTraversal (client.getWriter());
			newElem.traverse (ht);
			client.partTrailer();
		    }
		}
	    }

            // Returns true even when child evaluation failed; only an exception yields false.
            return true;

        } catch (Exception ex) {
            return false;
        }
    }

}
