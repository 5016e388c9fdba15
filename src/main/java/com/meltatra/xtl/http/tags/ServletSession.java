/*
 * Binds the current processing context to a session held in the sessions space, keyed by an id
 * from request.params. eval returns at once if the local space already has a session-id. Otherwise
 * it creates a new session level, hands off to an on-stale template, or reuses the existing level.
 * It then makes that level the parent of the local spaces and records the id in local. When the
 * tag has children, it resumes the session through SessionControl before evaluating them and
 * suspends it afterwards.
 */
package com.meltatra.xtl.http.tags;

import com.meltatra.dom.Document;
import com.meltatra.xtl.Space;
import com.meltatra.xtl.Spaces;
import com.meltatra.xtl.XTL;
import com.meltatra.xtl.Trace;
import com.meltatra.xtl.core.SessionControl;
import com.meltatra.xtl.core.spaces.BasicSpace;
import com.meltatra.xtl.core.spaces.BasicSpaces;
import com.meltatra.xtl.dom.XTLElement;

import org.w3c.dom.Element;
import org.w3c.dom.Text;

/**********************************************************
 * Attaches the current processing context to a session.
 * The session identifier is taken from the request
 * variables space (<code>request.params</code>) and stored
 * in the local space as a variable called
 * <tt>session-id</tt>. A new session is created if no
 * session id is given, or if no session exists for it in
 * the <code>sessions</code> space and no
 * <tt>on-stale</tt> template is set. For a stale session
 * with an <tt>on-stale</tt> template, that template is
 * evaluated instead.
 *
 * <p>When there are children, the session is resumed
 * before and suspended after processing them.
 */

public class ServletSession extends XTLElement {

  public boolean eval(Spaces spaces, Document newDoc, Element current) {
     String nodeName = current != null ? current.getNodeName() : "null";
    try {
      String onStale = getNamedParam("on-stale", spaces, null);
      String sessionId = 
        spaces.getStringValue("local", "session-id", null);

      // A session-id already in local means an earlier session tag attached this context, so a
      // second one does nothing.
      if (sessionId != null) {
        return true;
      }

      sessionId = spaces.getStringValue("request.params", "session-id", null);
      Spaces sessionLevel =
        (Spaces) spaces.getValue("sessions", sessionId, null);
      Spaces localLevel = spaces.getSpaces("local");
      // With an id that has no stored session and no on-stale, create is true and a fresh id
      // replaces the requested one. With on-stale set, staleEval is true instead. With no id at
      // all, create is true whatever on-stale holds.
      boolean create = sessionId == null ||
        sessionLevel == null && onStale == null;
      boolean staleEval = sessionId != null &&
        sessionLevel == null && onStale != null;

      if (create) {
        sessionId = XTL.genId("session");

        if (XTL.isTracing) {
          XTL.trace(Trace.EVAL, getTagName() + "[" + nodeName +
                    "] CREATING session=" + sessionId +
                    " in " + spaces);
        }
        // new-session records in local that this request started the session.
        spaces.setValue("local", "new-session", "true");
        // The new session level takes the local level's current parent as its own parent. After
        // the re-parenting below, the lookup chain therefore still reaches the spaces that were
        // above local.
        sessionLevel =
          new BasicSpaces("session", localLevel.getParent());
        Space session = new BasicSpace();
        sessionLevel.addSpace("session", session);
        spaces.setValue("sessions", sessionId, sessionLevel);
      } else if (staleEval) {
        Document template = XTL.getTemplate(onStale, spaces);
        if (template != null) {
          com.meltatra.xtl.dom.Element templateRoot =
            (com.meltatra.xtl.dom.Element) template.getDocumentElement();
          // The stale handler's root is evaluated in place of this tag's children, and its result
          // is returned without attaching the context to any session.
          return (templateRoot.
                  eval(spaces, newDoc, current));
        } else {
          Text text =
            newDoc.
            createTextNode(
                           "STALE Session!! Handler " +
                           onStale +
                           "! Either it is not present or it " +
                           "is malformed XML.");
          addResult(newDoc, current, text);
          return false;
        }
      } else if (children == null || children.size() == 0) {
          if (XTL.isTracing) {
            XTL.trace(Trace.EVAL, getTagName() + "[" + nodeName +
                    "] RESUMING " +  sessionId + " = " + sessionLevel);
          }
      } else {
        // Turn off Clocking
        SessionControl.resume(sessionId);
        if (XTL.isTracing) {
          XTL.trace(Trace.EVAL, getTagName() + "[" + nodeName +
                    "] CLOCKING OFF and RESUMING " +
                    sessionId + 
                    " = " + sessionLevel);
        }
      }
      
      // Reached for both created and existing sessions; from here on, session variables resolve
      // through the local level's parent chain.
      localLevel.setParent(sessionLevel);
      spaces.setValue("local", "session-id", sessionId);
      
      // The session is resumed and later suspended only when there are children. Without them, the
      // session is attached but its clock is left unchanged.
      if (children != null && children.size() != 0) {
        stepChildren(spaces, newDoc, current);
        // Turn on Clocking
        SessionControl.suspend(sessionId);
        if (XTL.isTracing) {
          XTL.trace(Trace.EVAL, getTagName() + "[" + nodeName +
                    "] CLOCKING ON and SUSPENDING " +
                    sessionId + " = " + sessionLevel);
        }
      }
      return true;
    } catch (Exception e) {
      XTL.log(e, getTagName() + "[" + nodeName + "]");
      return true;
    }
  }
}
