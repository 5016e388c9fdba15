/*
 * A SAX parser that accepts a document handler which can also receive comment callbacks.
 */
package com.meltatra.xtl.sax;

public interface Parser extends org.xml.sax.Parser {
    public void setDocumentHandler(DocumentHandler  h);
}
