/*
 * Copies a processing instruction from the template into the output, or in quote mode writes an
 * escaped text rendering of it; both need an existing parent element.
 */
package com.meltatra.xtl.dom;

import com.meltatra.dom.Document;
import com.meltatra.xtl.Spaces;
import com.meltatra.xtl.Tag;

import org.w3c.dom.Node;

/**
 * A Processing Instruction in the DOM Tree
 */

public class ProcessingInstruction extends com.meltatra.dom.ProcessingInstruction
  implements Tag
  {
    public void
    init(Document owner, String target, String data)
      {
        super.init(owner, target, data);
      }

    public boolean
    eval(Spaces spaces, Document newDoc, org.w3c.dom.Element current)
      {
        // A processing instruction at the top level is dropped and false is returned, unlike
        // Element, which can become the document root.
        if (current == null)
          return false;

        /*
         * Copy the processing instruction into the output.
         */

        final Node node =
          newDoc.createProcessingInstruction(target, value);

        current.appendChild(node);

        return true;
      }

    public boolean
    quote(Spaces spaces, Document newDoc, org.w3c.dom.Element current)
      {
        if (current == null)
          return false;

        final String s = "&lt;pi? " + target + "=" + value + "&gt;\n";
        final org.w3c.dom.Text node = newDoc.createTextNode(s) ;
        current.appendChild(node) ;

        return true;
      }

  };
