/*
 * Extends the SAX document handler with a callback that receives the text of each XML comment.
 */
package com.meltatra.xtl.sax;

public interface DocumentHandler extends org.xml.sax.DocumentHandler {
    public void comment(String comment);
}
