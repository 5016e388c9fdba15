/*
 * Emits a hidden input named which that carries a template name, taken from the template attribute
 * or from the trimmed text its children produce. eval uses the request object only as a presence
 * check and returns false without it. quote echoes the tag as escaped text, linking the template
 * value to the request URI with a which parameter, and quotes the children between the opening and
 * closing text.
 */
package com.meltatra.xtl.http.tags;

import com.meltatra.dom.Document;
import com.meltatra.xtl.Spaces;
import com.meltatra.xtl.XTL;
import com.meltatra.xtl.Trace;
import com.meltatra.xtl.core.tags.AttrValueElement;
import com.meltatra.xtl.dom.XTLElement;

import javax.servlet.http.HttpServletRequest;

import org.w3c.dom.Element;

/**********************************************************
 * A hidden INPUT tag named <code>which</code> is added
 * whose value is the <code>template</code> attribute or,
 * without that attribute, the content of the children.
 */

public class ServletWhich extends XTLElement {
  public boolean eval(Spaces spaces, Document newDoc, Element current) {
     String nodeName = current != null ? current.getNodeName() : "null";
   try {

      HttpServletRequest req =
        (HttpServletRequest) spaces.getValue("servlet.objects", "request");
      if (req == null) {
        XTL.log(getTagName() + "[" + nodeName +
                "] has no HttpServletRequest!!");
        return false;
      }

      String which = getNamedParam("template", spaces, null);

      if (XTL.isTracing) {
        XTL.trace(Trace.EVAL, getTagName() + "[" + nodeName +
                  "] template=" + which);
      }

      Element newElem =
        newDoc.createElement("input");
      newElem.setAttribute("type", "hidden");
      newElem.setAttribute("name", "which");
      // Children are evaluated into a detached holder element, so their text becomes the value
      // rather than output. Surrounding whitespace is trimmed, so a child text of " home " yields
      // home.
      if (which == null) {
        AttrValueElement valElem =
          new AttrValueElement();
        valElem.init(newDoc, "servlet:whichval");
        stepChildren(spaces, newDoc, valElem);
        which = valElem.getNodeValue().trim();
      }

      // The input is appended only when a value was found. A failure while reading the children is
      // logged, and the tag still returns true.
      if (which != null) {
        newElem.setAttribute("value", which);
        current.appendChild(newElem);
      }
      return true;
    } catch (Exception e) {
      XTL.log(e, getTagName() + "[" + nodeName + "]");
      return true;
    }
  }

  public boolean quote(Spaces spaces, Document newDoc, Element current) {
     String nodeName = current != null ? current.getNodeName() : "null";
    try {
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
      String template = getNamedParam("template", spaces, null);
      String s = indent + "&lt;" + getTagName();

      current.appendChild(newDoc.createTextNode(s));
      if (template != null) {
        current.appendChild(newDoc.createTextNode(" template="));
        Element newElem = newDoc.createElement("a");
        // The link reloads the current request URI with which set to the template, for example
        // /app?which=main, so the quoted tag points at the template it names.
        newElem.setAttribute("href", uri + "?which=" + template);
        newElem.appendChild(newDoc.
                            createTextNode("\"" + template + "\""));
        current.appendChild(newElem);
      }
      current.appendChild(newDoc.createTextNode("&gt;\n"));

      // Children are quoted between the opening and closing text, and both are indented by the
      // current indents value.
      quoteChildren(spaces, newDoc, current);
      current.appendChild(newDoc.createTextNode(indent + "&lt;/" +
                                                getTagName() +
                                                "&gt;\n"));
      return true;
    } catch (Exception e) {
      XTL.log(e, getTagName() + "[" + nodeName + "]");
      return true;
    }
  }
}
