/*
 * Turns a servlet href tag into an HTML link; the quote method instead renders the tag as escaped
 * text. eval builds the href from the request's servlet path and path info, which tag parameters
 * may override, followed by a query string made from the optional template, query and session-id
 * parts. The request comes from the "servlet.objects" space and the session id from the "local"
 * space. Other attributes are copied onto the link and the children are evaluated inside it.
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

public class ServletHref extends XTLElement {
  /**
   * Parameter names, each with its ".indirect" variant, passed to copyAttrs with the new link.
   */
  protected static Hashtable excludedAttrs = new Hashtable();
  static {
    String x = "exclude";
    excludedAttrs.put("servletpath", x);
    excludedAttrs.put("servletpath.indirect", x);
    excludedAttrs.put("actionbase", x);
    excludedAttrs.put("actionbase.indirect", x);
    excludedAttrs.put("template", x);
    excludedAttrs.put("template.indirect", x);
    excludedAttrs.put("query", x);
    excludedAttrs.put("query.indirect", x);
    excludedAttrs.put("with-session", x);
    excludedAttrs.put("with-session.indirect", x);
    
  }
  
  public boolean eval(Spaces spaces, Document newDoc,
							   Element current) {
    String servletPath, actionBase;
    String template, query, sessionId;
    HttpServletRequest req;
    boolean status = true;
    boolean withSession ;
    Element newElem;
    String p = (current != null ? current.getNodeName() : "null");
    
    try {
			req = (HttpServletRequest) spaces.getValue(
												"servlet.objects", "request");
			if (req == null) {
	    XTL.log(getTagName() +
				    "[" + p + "] has no HttpServletRequest!!");
	    return false;
			}
			servletPath = req.getServletPath();
			servletPath = getNamedParam("servletpath", spaces, servletPath);
			// No path info is no part of the link
			actionBase = (req.getPathInfo() != null ? req.getPathInfo() : "");
			actionBase = getNamedParam("actionbase", spaces, actionBase);
			template = getNamedParam("template", spaces, null);
			query  = getNamedParam("query", spaces, null);
			sessionId = spaces.getStringValue("local", "session-id",null);
			withSession = (!getNamedParam("with-session", spaces,
					       "yes").equals("no"));
			if (XTL.isTracing) {
	    XTL.trace(Trace.EVAL,
			      getTagName() +
			      "[" + p + "] servletpath=" + servletPath +
			      ", actionbase=" + actionBase +
			      ", template=" + template +
			      ", query=" + query +
			      ", session-id=" + sessionId);		
			}
			newElem = newDoc.createElement("a");
			// The parts are stacked in front of the query. Example: template "t", query "q" and
			// session id "s" give "which=t&q", then "session-id=s&which=t&q", and the href becomes
			// servletPath + actionBase + "?session-id=s&which=t&q" (written out as &amp;). With none
			// of these parts set, the href has no "?".
			if (template != null) {
	    query = "which=" + template +
				((query != null) ? ("&" + query) : "");
			}
			if (withSession && sessionId != null) {
	    query = "session-id=" + sessionId +
				((query != null) ? ("&" + query) : "");
			}
			newElem.setAttribute("href", servletPath + actionBase +
										((query != null) ? "?" + query : ""));
			copyAttrs(newElem, excludedAttrs, spaces);
			status = stepChildren(spaces, newDoc, newElem);
			// Unlike ServletForm, the link is appended whatever status the children returned.
			current.appendChild(newElem);
		    
		} catch (Exception ex) {
			XTL.log(ex, getTagName() + "[" + p + "]");
			// Any failure while building is logged and reported as success.
			return true;
		}
		    
		return status;
	    }
    
  /**
   * Writes the tag's source as text into current, with angle brackets escaped as entities and
   * lines prefixed by the current indent. With a servletpath parameter, all attributes go on one
   * text line. Without one, actionbase and template become links to the request URI plus "?which="
   * and their value, and query stays plain text. The children are then quoted and a closing tag is
   * added; only a missing request returns false.
   */
  public boolean quote(Spaces spaces, Document newDoc,
							Element current) {
    String indent, servletPath, actionBase, uri;
    String template, query, s;
    HttpServletRequest req;
    Element newElem;
    String p = (current != null ? current.getNodeName() : "null");
    
    try {
	if (XTL.isTracing) {
	    XTL.trace(Trace.EVAL, "quote{" + getTagName() + "[" + p + "]}");
	}
	
	req = (HttpServletRequest)
							spaces.getValue("servlet.objects", "request");
	if (req == null) 
			    return false;
	uri = req.getRequestURI();
	indent = spaces.getStringValue("indents", "current");
	servletPath = getNamedParam("servletpath", spaces, null);
	actionBase = getNamedParam("actionbase", spaces, null);
	template = getNamedParam("template", spaces, null);
	query  = getNamedParam("query", spaces, null);
	
	// At this point s holds only the indent and tag name; the else branch emits it unclosed and
	// adds the attributes as separate nodes.
	s = indent + "&lt;" + getTagName();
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
		newElem.setAttribute("href", uri + "?which="
										    + actionBase);
		newElem.appendChild(newDoc.createTextNode('"' +
											actionBase + '"'));
		current.appendChild(newElem);
	    }
	    if (template != null) {
		current.appendChild(newDoc.createTextNode(" template="));
		newElem = newDoc.createElement("a");
		newElem.setAttribute("href", uri + "?which="
										    + template);
		newElem.appendChild(newDoc.createTextNode('"' +
											template + '"'));
		current.appendChild(newElem);
	    }
	    if (query != null) {
		current.appendChild(newDoc.createTextNode(" query=\"" +
											query + "\""));
	    }
	    current.appendChild(newDoc.createTextNode("&gt;\n"));
			
	}
	quoteChildren(spaces, newDoc, current);
	current.appendChild(newDoc.createTextNode(indent + "&lt;/" +
										getTagName() + "&gt;\n"));		    
	return true;
	    
    } catch (Exception ex) {
			XTL.log(ex, "");
    }
    return true;
}
   
}
