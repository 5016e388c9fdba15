/*
 * Evaluates a template tag into an HTML input element, prefixing its name and taking its value
 * from the value attribute or, failing that, from the text its children produce. The input is
 * appended to current before the children are evaluated, so a value computed from them is set on
 * an element already in place. Afterwards the name and value are stored in the form-history space
 * of the session found through the request.params session id, and that space is created on first
 * use.
 */
package com.meltatra.xtl.http.tags;

import com.meltatra.dom.Document;
import com.meltatra.xtl.Space;
import com.meltatra.xtl.Spaces;
import com.meltatra.xtl.XTL;
import com.meltatra.xtl.Trace;
import com.meltatra.xtl.core.spaces.BasicSpace;
import com.meltatra.xtl.core.tags.AttrValueElement;
import com.meltatra.xtl.dom.XTLElement;

import java.util.Hashtable;

import org.w3c.dom.Element;

/**********************************************************
 * An INPUT tag is constructed. The <code>name</code>
 * attribute is prefixed with the <code>prefix</code>
 * attribute. Without a <code>value</code> attribute, the
 * value for the INPUT tag is taken from the children.
 * The value is recorded in the <code>form-history</code>
 * space of the session.
 */

public class ServletInput extends XTLElement {

  /**
   * Attributes kept off the copied input element. value, name and type are not in this table.
   */
  protected static Hashtable excludedAttrs =
    new Hashtable();

  static {
    String excludeValue = "exclude";
    excludedAttrs.put("servletmethod", excludeValue);
    excludedAttrs.put("servletmethod.indirect", excludeValue);
    excludedAttrs.put("servletpath", excludeValue);
    excludedAttrs.put("servletpath.indirect", excludeValue);
    excludedAttrs.put("actionbase", excludeValue);
    excludedAttrs.put("actionbase.indirect", excludeValue);
    excludedAttrs.put("with-session", excludeValue);
    excludedAttrs.put("with-session.indirect", excludeValue);
  }

  public boolean eval(Spaces spaces, Document newDoc, Element current) {
    String nodeName = current != null ? current.getNodeName() : "null";
    try {
      String value = getNamedParam("value", spaces, null);
      String name = getNamedParam("name", spaces, null);
      String type = getNamedParam("type", spaces, null);
      // prefix defaults to empty, so without it the name is unchanged; with prefix f_, the name
      // user becomes f_user.
      String prefix = getNamedParam("prefix", spaces, "");

      if (XTL.isTracing) {
        XTL.trace(Trace.EVAL, getTagName() + "[" + nodeName +
                  "] type='" + type +
                  "', name='" + name +
                  "', value='" + value);
      }

      Element inputElem = newDoc.createElement("input");
      copyAttrs(inputElem, excludedAttrs, spaces);

      if (name != null)
        inputElem.setAttribute("name", prefix + name);

      current.appendChild(inputElem);

      boolean status = true;

      // Children are evaluated into a detached AttrValueElement rather than into the output. Its
      // collected text becomes the value attribute only if evaluation succeeded.
      if (value == null) {
        AttrValueElement newElem =
          new AttrValueElement();
        newElem.init(newDoc, "name");
        status = stepChildren(spaces, newDoc, newElem);
        if (status) {
          value = newElem.getNodeValue(true);
          if (value != null)
            inputElem.setAttribute("value", value);
        }
      }

      // Store the value into form history
      String sessionId =
        spaces.getStringValue("request.params", "session-id", null);
      // The session id is read from request.params here, not from the local space. Before a
      // session exists, as on the first page of a visit, no history is kept.
      Spaces sessionLevel = (Spaces)
        spaces.getValue("sessions", sessionId, null);
      if (sessionLevel == null)
        return status;
      Space history = sessionLevel.getSpace("form-history");
      // On first use, an empty form-history space is added to the session level and then fetched
      // again, so history refers to the stored instance.
      if (history == null) {
        sessionLevel.addSpace("form-history", new BasicSpace());
        history = sessionLevel.getSpace("session", "form-history");
      }
      history.setValue(name, value);

      return status;
    } catch (Exception e) {
      return false;
    }
  }
}
