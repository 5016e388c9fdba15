/*
 * Template comments produce no output during evaluation. In quote mode they are written as a text
 * node with escaped angle brackets, so the comment shows up in the quoted listing.
 */
package com.meltatra.xtl.dom;

import com.meltatra.dom.Document;
import com.meltatra.xtl.Spaces;
import com.meltatra.xtl.Tag;

public class Comment extends com.meltatra.dom.Comment
  implements Tag
  {
    //  CORE TRANSLATION ENGINE

    public boolean
    eval(Spaces spaces, Document newDoc, org.w3c.dom.Element current)
      {
        /* Ignore comments */

        return true;
      }

    //  SUPPORT FOR EXECUTION TRACE AND DEBUGGING

    public boolean
    quote(Spaces spaces, Document newDoc, org.w3c.dom.Element current)
      {
        // No parent means nothing is appended and false is reported.
        if (current == null)
          return false;

        final String s = "&lt;!-- " + getData() + " --&gt;\n";
        final org.w3c.dom.Text node = newDoc.createTextNode(s) ;
        current.appendChild(node) ;

        return true;
      }

  };
