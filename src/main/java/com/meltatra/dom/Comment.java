/*
 * Comment node that renders the same way for HTML and XML. The start call writes the leader and
 * then one <!-- data --> line ending in a newline, the end call writes nothing, and I/O errors are
 * ignored.
 */
package com.meltatra.dom;

import java.io.IOException;
import java.io.Writer;

public class Comment extends CharacterData implements org.w3c.dom.Comment,
        HtmlView, XmlView
{
    public Comment() {
        super("Comment");
    }
   public void htmlStart(Writer out, String leader)
   {
      try {
         out.write(leader);
         out.write("<!-- "); out.write(getData()); out.write(" -->\n");
         out.flush();
      } catch (IOException ex) {
      }
   }
   public void htmlEnd(Writer out, String leader)
   {
   }
   public void xmlStart(Writer out, String leader, boolean hasChildren)
   {
      try {
         out.write(leader);
	 out.write("<!-- "); out.write(getData()); out.write(" -->\n");
         out.flush();
      } catch (IOException ex) {
      }
   }
   public void xmlEnd(Writer out, String leader)
   {
   }
}
