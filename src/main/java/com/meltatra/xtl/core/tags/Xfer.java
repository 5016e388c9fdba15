/*
 * Copies a value or a whole space from one place in spaces to another. Attributes pick the source
 * (from-id, from-name), the target (to-level, to-id defaulting to "local", to-name) and a mode.
 * The mode "text" reads a string, "space" reads a space, "union" merges a space's entries into an
 * existing target space, and any other mode reads the raw value object. A null result transfers
 * nothing, and every path, including a caught exception, returns true.
 */
package com.meltatra.xtl.core.tags;

import com.meltatra.dom.Document;
import com.meltatra.xtl.ArraySpace;
import com.meltatra.xtl.Listing;
import com.meltatra.xtl.Space;
import com.meltatra.xtl.Spaces;
import com.meltatra.xtl.Trace;
import com.meltatra.xtl.XTL;
import com.meltatra.xtl.dom.XTLElement;

import org.w3c.dom.Element;

public class Xfer extends XTLElement
  {
    public boolean
    eval(Spaces spaces, Document newDoc, Element current)
      {
        String p = 
          (current != null ? current.getNodeName() : "null");

        try
          {
            String fromId    = getNamedParam("from-id", spaces, null);
            String fromName  = getNamedParam("from-name", spaces, null);
            String toLevel   = getNamedParam("to-level", spaces, null);
            String toId      = getNamedParam("to-id", spaces, "local");
            String toName    = getNamedParam("to-name", spaces, null);
            String dflt      = getNamedParam("default", spaces, null);
            String mode      = getNamedParam("mode", spaces, "text");
            String name      = getNamedParam("name", spaces, null);

            // name is a shorthand that fills whichever of from-name and to-name was not given
            // explicitly.
            if (name != null)
              {
                if (fromName == null)
                  fromName = name;

                if (toName == null)
                  toName = name;
              }

            if (XTL.isTracing)
              XTL.trace(Trace.EVAL,
                getTagName() + "[" + p + 
                 "] from-id=" + fromId + 
                 ", from-name=" + fromName + 
                 ", to-level=" + toLevel + 
                 ", to-id=" + toId + 
                 ", to-name=" + toName +
                 ", default=" + dflt +
                 ", mode=" + mode +
                 ", name=" + name);

            Object obj = null;

            if (mode.equals("text"))
              {
                // dflt is passed as the fallback for a missing source entry.
                obj = spaces.getStringValue(fromId, fromName, dflt);
                if (XTL.isTracing)
                  XTL.trace(Trace.EVAL_DETAIL,
                    getTagName() + "[" + p + 
                     "] TRANSFERRING: " + obj + " to <" + 
                      toLevel + ">" + toId + "[" + toName + "]");
              }
            else if (mode.equals("space") ||
                     (mode.equals("union") && fromName == null))
              {
                // Reached for mode "space", or for "union" without from-name, and takes the whole
                // space named by from-id; a union with from-name falls through to the raw value
                // lookup instead.
                obj = spaces.getSpace(fromId);
                if (XTL.isTracing)
                  XTL.trace(Trace.EVAL_DETAIL,
                    getTagName() + "[" + p + 
                     "] TRANSFERRING: " + obj + " via " + mode + " to <" + 
                      toLevel + ">" + toId + "[" + toName + "]");
              }
            else
              {
                obj = spaces.getValue(fromId, fromName, dflt);
                if (XTL.isTracing)
                  XTL.trace(Trace.EVAL_DETAIL,
                    getTagName() + "[" + p + 
                     "] TRANSFERRING: " + obj + " via " + mode + " to <" + 
                      toLevel + ">" + toId + "[" + toName + "]");
              }

            if (obj != null)
              {
                // A space is stored as a space only when no to-name is given; with a to-name even
                // a space object is set as a single named value.
                if (toName == null && obj instanceof Space)
                  {
                    Space spA = (Space)obj;

                    if (mode.equals("union"))
                      {
                        Space spB = spaces.getSpace(toLevel, toId);
                        // When the target space does not exist yet, the union turns into a plain
                        // add of the source space below.
                        if (spB != null)
                          {
                            // A null listing ends the transfer without adding anything.
                            Listing	spAlist = spA.getListing(null, null);
                            if (spAlist == null)
                              return true;
                            while (spAlist.next())
                              {
                                String vl = spAlist.getStringValue("value",
                                  null, spaces);
                                // Array targets receive only the values, appended in listing
                                // order. Other spaces are keyed by each entry's list.item.name, so
                                // a later entry with the same name overwrites an earlier one.
                                if (spB instanceof ArraySpace)
                                  ((ArraySpace)spB).insertValue(vl);
                                else
                                  {
                                    String nm = spAlist.getStringValue(
                                      "list.item.name", null, spaces);
                                    spB.setValue(nm, vl);
                                  }
                              }
                            return true;
                          }
                      }
                    spaces.addSpace(toLevel, toId, spA);
                  }
                else
                  spaces.setValue(toId, toName, obj);
              }

            return true;
          }
        catch (Exception ex)
          {
            XTL.log(ex, getTagName() + "[" + p + "]");
            return true;
          }
      }
  };
