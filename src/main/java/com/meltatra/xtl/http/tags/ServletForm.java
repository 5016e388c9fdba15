/*
 * Evaluates a form tag into an HTML form element, taking the request from the "servlet.objects"
 * space. The method defaults to post, and the action is the request's servlet path followed by its
 * path info; tag parameters can override each of these. When session passing is on and the "local"
 * space holds a session id, a hidden session-id input is added first. The tag's other attributes
 * are then copied and its children evaluated inside the form.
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

public class ServletForm extends XTLElement {
  /**
   * Names of parameters this tag reads itself; the table is passed to copyAttrs along with the new
   * element.
   */
  protected static Hashtable excludedAttrs = new Hashtable();
  static {
    String x = "exclude";
    excludedAttrs.put("servletmethod", x);
    excludedAttrs.put("servletpath", x);
    excludedAttrs.put("actionbase", x);
    excludedAttrs.put("with-session", x);
    excludedAttrs.put("comment", x);
  }
  
  public boolean eval(Spaces spaces, Document newDoc,
								Element current) {
    String formMethod, servletPath, actionBase; 
    HttpServletRequest req;
    boolean status = true; 
    boolean withSession;
    Element newElem;
    String p = (current != null ? current.getNodeName() : "null");
    
    formMethod = getNamedParam("servletmethod", spaces, "post");
    req = (HttpServletRequest)
      spaces.getValue("servlet.objects", "request");
    if (req == null) {
      XTL.log(getTagName() + "[" + p +
			   "] has no HttpServletRequest!!");
			return false;
    }
    servletPath = req.getServletPath();
    servletPath = getNamedParam("servletpath", spaces, servletPath);
    // No path info is no part of the action
    actionBase = (req.getPathInfo() != null ? req.getPathInfo() : "");
    actionBase = getNamedParam("actionbase", spaces, actionBase);
    // Any value other than "no", including a missing one, turns session passing on.
    withSession = (!getNamedParam("with-session", spaces,
			    "yes").equals("no"));
    if (XTL.isTracing) {
      XTL.trace(Trace.EVAL,
              getTagName() + "[" + p + "] servletmethod="
              + formMethod + ", servletpath=" + servletPath +
              ", actionbase=" + actionBase);
    }
    newElem = newDoc.createElement("form");
    newElem.setAttribute("method", formMethod);
    newElem.setAttribute("action", servletPath + actionBase);
		    
		    // session id for JavaServlet state management
    String s =spaces.getStringValue("local", "session-id",null);
		    
    if(withSession && s != null) {
	Element e = newDoc.createElement("input");
	e.setAttribute("type","hidden");
	e.setAttribute("name","session-id");
	e.setAttribute("value",s);
	newElem.appendChild(e);
    }
    copyAttrs(newElem, excludedAttrs, spaces);
    status = stepChildren(spaces, newDoc, newElem);
    // The form is attached only when stepChildren reports success; otherwise it is dropped and
    // false is returned.
    if (status) // everything is okay so far
			current.appendChild(newElem);
		    
    return status;
	    
	}
}
