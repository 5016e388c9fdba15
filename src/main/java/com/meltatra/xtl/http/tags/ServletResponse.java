/*
 * Writes the HTTP response for a processed template, either by serializing the result document or
 * by sending a stored value. eval first evaluates its children into current. It then checks the
 * local marker #[servlet:response], so a later response tag in the same context only returns true.
 * Next it sets headers and the content type and picks a writer over either the servlet stream or
 * an in-memory buffer. It writes XML or HTML through a traversal of the document element, or else
 * the value found under id and name, and finally flushes, closes and sets the marker.
 */
package com.meltatra.xtl.http.tags;

import com.meltatra.dom.Document;
import com.meltatra.dom.HtmlTraversal;
import com.meltatra.dom.Traversal;
import com.meltatra.dom.XmlTraversal;
import com.meltatra.xtl.Spaces;
import com.meltatra.xtl.XTL;
import com.meltatra.xtl.Trace;
import com.meltatra.xtl.dom.XTLElement;

import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.SocketException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.w3c.dom.Element;

/**********************************************************
 * Sends the HTTP response with the given
 * <code>content-type</code>. If the element has children,
 * they are processed and the document element of the
 * result tree is serialized: for <code>mode="xml"</code>
 * as XML preceded by an XML declaration and the
 * <code>doc-type</code> DOCTYPE, otherwise as HTML.
 * Without children, the value of the <code>name</code>
 * variable within the <code>id</code> space is written,
 * byte arrays as is and anything else as a string.
 *
 * <p>For HTML responses with forced expiry, the Expires,
 * Pragma and Cache-Control headers are set. With
 * <code>with-length="yes"</code> the output is buffered so
 * that the content length can be set. A response is sent
 * only once per processing context.
 */

public class ServletResponse extends XTLElement
{
  /**
   * A fixed past date sent as the Expires header, so clients treat the page as already expired.
   */
  protected static String expiresDate =
    "Thu, 04 Jan 1990 16:00:00 GMT";

  public boolean eval(Spaces spaces, Document newDoc, Element current) {
    String nodeName = current != null ? current.getNodeName() : "null";
    try {
      String id = getNamedParam("id", spaces, "content");
      String name = getNamedParam("name", spaces, null);
      String contentType = getNamedParam("content-type", spaces, "text/html; charset=ISO-8859-1");
      String mode = getNamedParam("mode", spaces, "html");
      String statusCode = getNamedParam("status-code", spaces, "200");
      String withHeaders = null;
      String noExpire = getNamedParam("no-expire", spaces, "true");
      String xmlDoctype = getNamedParam("doc-type", spaces, "");
      String withLen = getNamedParam("with-length", spaces, null);
      // Expiry headers are forced when no-expire is false or no; with the default true they are
      // left out.
      boolean forceExpiry = noExpire.equals("false") || noExpire.equals("no");
      boolean returnFlag = true;

      if (XTL.isTracing) {
        XTL.trace(Trace.EVAL, getTagName() + "[" + nodeName +
                  "] id=" + id +
                  ", name=" + name +
                  ", content-type='" + contentType +
                  "', mode=" + mode +
                  ", status-code=" + statusCode +
                  ", no-expire=" + (!forceExpiry));
      }

      HttpServletRequest req =
        (HttpServletRequest) spaces.getValue("servlet.objects", "request");
      HttpServletResponse res =
        (HttpServletResponse) spaces.getValue("servlet.objects", "response");

      if (req == null || res == null) {
        XTL.log(getTagName() + "[" + nodeName +
                "] missing either HttpServletRequest or " +
                "HttpServletResponse!!");
        return false;
      }

      boolean hasContent = false;
     
      if (withHeaders != null && withHeaders.equals("yes")) {
        com.meltatra.xtl.dom.Element contentElem = null;
        com.meltatra.xtl.dom.Element headerElem = null;
        if (children != null &&
            children.size() > 0) {
          if (children.size() == 1) {
            if (id.equals("content")) {
              contentElem = (com.meltatra.xtl.dom.Element) children.elementAt(0);
            } else {
              headerElem = (com.meltatra.xtl.dom.Element) children.elementAt(0);
            }
          } else {
            headerElem = (com.meltatra.xtl.dom.Element) children.elementAt(0);
            contentElem = (com.meltatra.xtl.dom.Element) children.elementAt(1);
          }
        }

        if (contentElem != null) {
          hasContent = true;
          if (XTL.isTracing) {
            XTL.trace(Trace.EVAL_DETAIL, getTagName() + "[" + nodeName +
                      "] processing content");
          }
          contentElem.eval(spaces, newDoc, current);
        }
        
        if (headerElem != null) {
          if (XTL.isTracing) {
            XTL.trace(Trace.EVAL_DETAIL, getTagName() + "[" + nodeName +
                      "] processing headers");
          }
          headerElem.eval(spaces, newDoc, current);
        }

      } else {
        // When a children list is present, the result document is serialized instead of the value
        // stored under id and name.
        if (children != null) {
          hasContent = true;
          if (XTL.isTracing) {
            XTL.trace(Trace.EVAL_DETAIL, getTagName() + "[" + nodeName +
                      "] processing content");
          }
          // Children are evaluated before the sent check, so their side effects happen even when a
          // prior response means nothing more is written.
          stepChildren(spaces, newDoc, current);
        }
      }

      // Check if response is already sent
      if (spaces.getValue("local", "#[servlet:response]") != null) {
        if (XTL.isTracing) {
          XTL.trace(Trace.EVAL, getTagName() + "[" + nodeName +
                    "] prior response already sent");
        }
        return true;
      }

      req.getHeader("accept-charset");
      
      OutputStream outStrm;
      Writer out;

      // Cache headers are added only in html mode with forced expiry. setHeader replaces an
      // earlier value of the same name, so Cache-Control ends up as no-store.
      if (mode.equals("html") && forceExpiry) {
        res.setHeader("Expires", expiresDate);
        res.setHeader("Pragma", "no-cache");
        res.setHeader("Cache-Control", "no-cache");
        res.setHeader("Cache-Control", "no-store");
      }

      res.setContentType(contentType);
      res.setStatus(Integer.parseInt(statusCode));

      // The content length has to be known before the body is sent. With with-length=yes, all
      // output therefore goes to a byte buffer first and is copied to the servlet stream
      // afterwards; otherwise it is written straight through a buffered writer. Either writer
      // encodes in the charset that the content type declares.
      String charset = res.getCharacterEncoding();
      if (withLen != null && withLen.equals("yes")) {
        outStrm = new ByteArrayOutputStream();
        out = new OutputStreamWriter(outStrm, charset);
      } else {
        outStrm = res.getOutputStream();
        out = new BufferedWriter(new OutputStreamWriter(outStrm, charset));
      }

      if (hasContent) {
        Traversal trav;
        // XML mode adds a declaration, and a DOCTYPE built from doc-type when one is given.
        if (mode.equals("xml")) {
          out.write("<?xml version=\"1.0\"?>\n");
          if (xmlDoctype.length() > 0)
            out.write("<!DOCTYPE " + xmlDoctype + ">\n");
          trav = new XmlTraversal(out);
        } else {
          trav = new HtmlTraversal(out);
        }
        com.meltatra.dom.Element outElem =
          (com.meltatra.dom.Element) newDoc.getDocumentElement();
        if (XTL.isTracing) {
          XTL.trace(Trace.EVAL_DETAIL, getTagName() + "[" + nodeName +
                    "] output element=" + outElem);
        }
        // The writer is flushed here because the traversal writes chars through it, while the
        // later flush and close act on the underlying byte stream.
        outElem.traverse(trav);
        out.flush();

      } else {
        // Without children, the value is looked up in space id (default content) under name. A
        // missing value writes nothing and makes the tag return false, yet the stream is still
        // closed and marked as sent.
        Object obj = spaces.getValue(id, name);
        if (obj == null) {
          if (XTL.isTracing) {
            XTL.trace(Trace.EVAL, getTagName() + "[" + nodeName +
                      "] NO OUTPUT!");
          }
          returnFlag = false;
        } else if (obj instanceof byte[]) {
          outStrm.write((byte[]) obj);
        } else {
          // Written through the writer, in the content type's charset.
          out.write(obj.toString());
          out.flush();
        }
      }

      if (withLen != null && withLen.equals("yes")) {
        // For a buffer of 1,234 bytes, Content-Length is set to 1234, and only then is the real
        // servlet stream fetched and the bytes copied to it.
        ByteArrayOutputStream baStrm = (ByteArrayOutputStream) outStrm;
        res.setContentLength(baStrm.size());
        if (XTL.isTracing) {
          XTL.trace(Trace.EVAL_DETAIL, getTagName() + "[" + nodeName +
                    "] setContentLength -> " + baStrm.size());
        }
        outStrm = res.getOutputStream();
        baStrm.writeTo(outStrm);
      }
      
      outStrm.flush();
      outStrm.close();
      // The marker is set only after the stream is closed, so a failure before this point leaves
      // later response tags free to write.
      spaces.setValue("local", "#[servlet:response]", "sent");
      if (XTL.isTracing) {
        XTL.trace(Trace.EVAL, getTagName() + "[" + nodeName +
                  "] completed");
      }
      return returnFlag;
    } catch (SocketException e) {
      return true;
    } catch (IOException e) {
      return true;
    } catch (Exception e) {
      XTL.log(e, getTagName() + "[" + nodeName + "]");
      return true;
    }
  }
}
