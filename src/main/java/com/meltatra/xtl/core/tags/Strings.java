/*
 * Builds a StringSpace from a tag's content. The children are evaluated into a scratch accumulator
 * element, its text is split on a separator character, and the resulting array is registered in
 * spaces under the level and id attributes. Parameters are read before any child runs, so they
 * reflect spaces as they were when the tag started. Failures are logged and the tag still reports
 * success.
 */
package com.meltatra.xtl.core.tags;

import com.meltatra.dom.Document;
import com.meltatra.xtl.Spaces;
import com.meltatra.xtl.Trace;
import com.meltatra.xtl.XTL;
import com.meltatra.xtl.core.spaces.StringSpace;
import com.meltatra.xtl.dom.XTLElement;

import org.w3c.dom.Element;

/**
 * Splits the evaluated children into a StringSpace.
 */
public class Strings extends XTLElement
  {
    public boolean
    eval(Spaces spaces, Document newDoc, Element current)
      {
        String p = 
          (current != null ? current.getNodeName() : "null");

        try
          {
            String id       = getNamedParam("id",        spaces, null);
            String level    = getNamedParam("level",     spaces, null);
            // Trimming is on unless the trim attribute resolves to something other than exactly
            // "yes".
            boolean trimming = "yes".equals(getNamedParam("trim",     spaces, "yes"));
            String sep      = getNamedParam("separator", spaces, "|");
            String preserve = getNamedParam("preserve",  spaces, "no");
            
            if (XTL.isTracing)
              XTL.trace(Trace.EVAL,
                getTagName() + "[" + p + 
                 "] separator=" + sep + 
                 ", trimming=" + trimming + 
                 ", preserve=" + preserve + 
                 ", id='" + id + "', level='" + level + "'");

            /*
             * first we must build an AttrValueElement to accumulate the generated
             * value into
             */
            final AttrValueElement newElem = 
              new AttrValueElement();

            // The accumulator is given newDoc as owner but is not attached to its tree; it only
            // collects the children's output.
            newElem.init(newDoc, "xtl:arrayvalue");

            /*
             * Now evaluate the kids of this tag and add the results to the new
             * AttrValueElement which just accumulates its children
             */
            final boolean status = stepChildren(spaces, newDoc, newElem);

            if (status)
              {
                // preserve is passed as true only when it resolves to exactly "yes".
                String value = newElem.getNodeValue(preserve.equals("yes")) ;
                // Only the first character of separator is used, so "||" splits on each "|". An
                // empty separator throws here and is caught below, so no space is registered.
                String[] strings = com.meltatra.xtl.XTL.split(
                  value, sep.charAt(0), trimming);
                final StringSpace ss = new com.meltatra.xtl.core.spaces.StringSpace(strings);
                spaces.addSpace(level, id, ss);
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
