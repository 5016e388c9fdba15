/*
 * Runs its children under a temporary tracer built from the specs attribute, with tracing switched
 * on while they run. Afterwards the previous tracer and tracing flag are put back; without specs
 * it just evaluates the children. Optional start and stop messages are logged around the traced
 * run, and start is logged again at the end when stop is absent.
 */
package com.meltatra.xtl.core.tags;

import com.meltatra.dom.Document;
import com.meltatra.xtl.Spaces;
import com.meltatra.xtl.XTL;
import com.meltatra.xtl.dom.XTLElement;

import org.w3c.dom.Element;

public class Trace extends XTLElement
  {
    public boolean
    eval(Spaces spaces, Document newDoc, Element current)
      {
        boolean status = false;

        String traceSpec = getNamedParam("specs", spaces, null);
        String start = getNamedParam("start", spaces, null);
        String stop = getNamedParam("stop", spaces, null);

        if (traceSpec != null)
          {
            com.meltatra.xtl.Trace previousTracer = XTL.getTracer();
            boolean wasTracing = XTL.getIsTracing();

            XTL.setTracer(new com.meltatra.xtl.Trace(traceSpec));

            if (start != null)
              XTL.log(start);

            XTL.setIsTracing(true);

            status = stepChildren(spaces, newDoc, current);

            XTL.setIsTracing(wasTracing);

            if (stop != null)
              XTL.log(stop);
            else if (start != null)
              XTL.log(start);

            XTL.setTracer(previousTracer);
          }
        else
          status = stepChildren(spaces, newDoc, current);

        return status;
      }
  };
