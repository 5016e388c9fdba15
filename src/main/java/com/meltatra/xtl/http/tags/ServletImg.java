/*
 * Expands a template tag into an HTML img element whose src points back at a servlet path plus a
 * template name, with a query string built from tag attributes and the current session. eval reads
 * the request from the servlet.objects space and resolves each attribute through getNamedParam. It
 * then builds the query, copies the remaining attributes and evaluates the children into the new
 * element before attaching it to current. quote instead writes the tag's own source as escaped
 * text, turning actionbase and template values into links that reload the request URI with a which
 * parameter. eval uses the static excludedAttrs table to keep the attributes it handles out of the
 * copied set.
 */
package com.meltatra.xtl.http.tags;

import com.meltatra.dom.Document;
import com.meltatra.xtl.Spaces;
import com.meltatra.xtl.XTL;
import com.meltatra.xtl.Trace;
import com.meltatra.xtl.dom.XTLElement;

import java.util.Hashtable;

import javax.servlet.http.HttpServletRequest;

import org.w3c.dom.Element;

/**********************************************************
 * An IMG tag is constructed whose source is the servlet
 * path followed by the template specified via the
 * <tt>template</tt> attribute. See {@link
 * com.meltatra.xtl.http.tags.ServletResponse} for semantics
 * of the correlated tag.  The query string is built from
 * the <code>image-id</code> attribute, the name/value pairs
 * given via the <tt>query</tt> attribute and, unless
 * <tt>with-session</tt> is <code>no</code>, the current
 * <code>session-id</code>. All attributes are passed as is
 * to the IMG tag, except the ones handled explicitly.
 */

public class ServletImg extends XTLElement
{
  /**
   * Names of the attributes this tag consumes itself, handed to copyAttrs so they are not repeated
   * on the img element. Each is listed both plain and with the .indirect suffix, and the stored
   * value only marks membership.
   */
  protected static Hashtable excludedAttrs =
    new Hashtable();
  
  static {
    String excludeValue = "exclude";
    excludedAttrs.put("servletpath", excludeValue);
    excludedAttrs.put("servletpath.indirect", excludeValue);
    excludedAttrs.put("image-id", excludeValue);
    excludedAttrs.put("image-id.indirect", excludeValue);
    excludedAttrs.put("template", excludeValue);
    excludedAttrs.put("template.indirect", excludeValue);
    excludedAttrs.put("query", excludeValue);
    excludedAttrs.put("query.indirect", excludeValue);
    excludedAttrs.put("with-session", excludeValue);
    excludedAttrs.put("with-session.indirect", excludeValue);
  }
  
  /**
   * Returns false only when no request object is found. Any exception thrown while building the
   * element, including when current is null at the final append, is swallowed and reported as
   * true.
   */
  public boolean eval(Spaces spaces, Document newDoc, Element current) {
    try {
      boolean status = true;
      Element newElem;
      String nodeName = current != null ? current.getNodeName() : "null";
      HttpServletRequest req =
        (HttpServletRequest) spaces.getValue("servlet.objects", "request");
      if (req == null) {
        XTL.log(getTagName() + "[" + nodeName +
                "] has no HttpServletRequest!!");
        return false;
      }
      String servletPath = req.getServletPath();
      // The request's own servlet path is only a default, and a servletpath attribute overrides
      // it.
      servletPath = getNamedParam("servletpath", spaces, servletPath);
      String template = getNamedParam("template", spaces, null);
      String imageId = getNamedParam("image-id", spaces, null);
      String queryParam = getNamedParam("query", spaces, null);
      // The session id comes from the local space, where ServletSession records it after attaching
      // the context.
      String sessionId =
        spaces.getStringValue("local", "session-id", null);
      // Any with-session value other than exactly no, including an absent attribute, keeps the
      // session id in the query.
      boolean withSession =
        !getNamedParam("with-session", spaces, "yes").
        equals("no");
      if (XTL.isTracing) {
        XTL.trace(Trace.EVAL, getTagName() + "[" + nodeName +
                  "] servletpath=" + servletPath +
                  ", template=" + template +
                  ", query=" + queryParam +
                  ", image-id=" + imageId +
                  ", session-id=" + sessionId);
      }
      newElem = newDoc.createElement("img");

      // Construct query string
      String query = null;
      // Query pieces join in the order image-id, query, session-id. With image-id 7, query a=1 and
      // session s1 the result is image-id=7&a=1&session-id=s1; without image-id it is
      // a=1&session-id=s1; with none of them query stays null.
      query = imageId != null ? ("image-id=" + imageId) : null;
      if (query == null && queryParam != null)
        query = queryParam;
      else if (query != null)
        query += queryParam != null ? ("&" + queryParam) : "";
      if (query != null)
        query += withSession && sessionId != null ?
                 "&session-id=" + sessionId : "";
      else
        query = withSession && sessionId != null ?
                "session-id=" + sessionId : null;


      // A null query leaves the src as servlet path plus template, with no question mark.
      if (query != null)
        newElem.setAttribute("src", servletPath + template + "?" + query);
      else
        newElem.setAttribute("src", servletPath + template);

      // The rest of the attributes are passed as is
      copyAttrs(newElem, excludedAttrs, spaces);

      // Children are evaluated into the new img element before it is appended, so their output
      // lands inside it and the status they return becomes this tag's result.
      status = stepChildren(spaces, newDoc, newElem);
      current.appendChild(newElem);

      return status;
    } catch (Exception e) {
      XTL.log(e, getTagName());
      return false;
    }
  }
  
  /**
   * Echoes the tag as escaped markup text into current instead of evaluating it, and returns false
   * only when no request is present.
   */
  public boolean quote(Spaces spaces, Document newDoc, Element current) {
    try {
      Element newElem;
      String nodeName = current != null ? current.getNodeName() : "null";
      if (XTL.isTracing) {
        XTL.trace(Trace.EVAL, "quote{" + getTagName() +
                  "[" + nodeName + "]}");
      }
      HttpServletRequest req =
        (HttpServletRequest) spaces.getValue("servlet.objects", "request");
      if (req == null)
        return false;
      String uri = req.getRequestURI();
      String indent =
        spaces.getStringValue("indents", "current");
      // Unlike in eval, servletpath has no request default here, so its absence selects the linked
      // form below.
      String servletPath = getNamedParam("servletpath", spaces, null);
      String actionBase = getNamedParam("actionbase", spaces, null);
      String template = getNamedParam("template", spaces, null);
      String query = getNamedParam("query", spaces, null);
      String s = indent + "&lt;" + getTagName();

      // With a servletpath, the attributes are echoed as plain text. Otherwise actionbase and
      // template become anchors whose href is the request URI with which set to the value, for
      // example /app?which=home for template home.
      if (servletPath != null) {
        s += " servletpath=\"" + servletPath + "\"";
        if (actionBase != null)
          s += " actionbase=\"" + actionBase + "\"";
        if (template != null)
          s += " template=\"" + template + "\"";
        if (query != null)
          s += " query=\"" + query + "\"";
        s += "&gt;\n";

        current.appendChild(newDoc.createTextNode(s));
        
      } else {
        current.appendChild(newDoc.createTextNode(s));
        if (actionBase != null) {
          current.appendChild(newDoc.createTextNode(" actionbase="));
          newElem = newDoc.createElement("a");
          newElem.setAttribute("href", uri + "?which=" + actionBase);
          newElem.appendChild(newDoc.
                              createTextNode("\"" + actionBase + "\""));
          current.appendChild(newElem);
        }

        if (template != null) {
          current.appendChild(newDoc.createTextNode(" template="));
          newElem = newDoc.createElement("a");
          newElem.setAttribute("href", uri + "?which=" + template);
          newElem.appendChild(newDoc.
                              createTextNode("\"" + template + "\""));
          current.appendChild(newElem);
        }

        if (query != null) {
          current.appendChild(newDoc.
                              createTextNode(" query=\"" + query + "\""));
        }
        current.appendChild(newDoc.createTextNode("&gt;\n"));
      }
      // Children are quoted between the opening and closing text, so nesting shows with the
      // current indent.
      quoteChildren(spaces, newDoc, current);
      current.appendChild(newDoc.createTextNode(indent + "&lt;/" +
                                                getTagName() +
                                                "&gt;\n"));
      return true;
    } catch (Exception e) {
      return true;
    }
  }
}
