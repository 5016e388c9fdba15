/*
 * Copies a CDATA section from the template into the output under the current element. When
 * quoting, a trailing newline is added. With no current element nothing is added and false is
 * returned.
 */
package com.meltatra.xtl.dom;

import com.meltatra.dom.Document;
import com.meltatra.xtl.Spaces;
import com.meltatra.xtl.Tag;

public class CDATASection extends com.meltatra.dom.CDATASection
  implements Tag
  {
    public boolean
    eval(Spaces spaces, Document newDoc, org.w3c.dom.Element current)
      {
        if (current == null)
          return false;

        current.appendChild(newDoc.createCDATASection(getData()));

        return true;
      }

    public boolean
    quote(Spaces spaces, Document newDoc, org.w3c.dom.Element current)
      {
        if (current == null)
          return false;

        current.appendChild(newDoc.createCDATASection(getData() + "\n"));

        return true;
      }

  };
