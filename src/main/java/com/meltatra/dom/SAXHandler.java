/*
 * The document handler that builds a Document while a Parser reads a template: each element,
 * text, comment and processing instruction becomes a node of the classes that the
 * DOMImplementation maps its tag name or node kind to.
 */
package com.meltatra.dom;

import com.meltatra.xtl.sax.DocumentHandler;
import com.meltatra.xtl.sax.Parser;
import com.meltatra.xtl.sax.ParserFactory;
import java.io.IOException;
import org.xml.sax.AttributeList;
import org.xml.sax.InputSource;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;

/**
 * Builds the tree in parser callback order, so it keeps one parse's state in fields and can serve
 * only one parse at a time.
 */
public class SAXHandler implements DocumentHandler {

    /**
     * Passed to each new Document in startDocument, so init must have set it before getDocument
     * runs.
     */
    DOMImplementation domImpl = null;
    ErrorHandler errorHandler = null;
    Document document = null;
    /**
     * The node that new children are appended to: the Document at first, then the innermost open
     * element.
     */
    Node current = null;

    /**
     * Clears any document and position that an earlier parse left behind, so a reused handler
     * starts fresh.
     */
    public void init(DOMImplementation domImpl, ErrorHandler errorHandler) {
        this.domImpl = domImpl;
        this.errorHandler = errorHandler;
        document = null;
        current = null;
    }

    /**
     * Synchronized because the parse state lives in this handler's fields, and two parses at once
     * would append into each other's trees.
     */
    public synchronized Document getDocument(InputSource source)
        throws SAXException, IOException {
        Parser parser;
        try {
            parser = ParserFactory.makeParser();
        } catch (Exception ex) {
            // Any failure to create a parser is wrapped, so callers only need to handle
            // SAXException and IOException.
            throw new SAXException(ex);
        }
        parser.setDocumentHandler(this);
        parser.setErrorHandler(errorHandler);
        parser.parse(source);
        Document result = document;
        // Resets the fields after the parse so the handler keeps no reference to the finished
        // tree.
        document = null;
        current = null;
        return result;
    }

    public void setDocumentLocator(Locator locator) {}

    public void startDocument() throws SAXException {
        document = new Document(domImpl);
        current = document;
    }

    public void endDocument() throws SAXException {}

    public void startElement(String name, AttributeList atts) throws SAXException {
        // Attributes are set before the element is attached, and the element then becomes the
        // parent of what follows until its end tag.
        Element elem = (Element)document.createElement(name);
        for (int i = 0; i < atts.getLength(); i++)
            elem.setAttribute(atts.getName(i), atts.getValue(i));
        current.appendChild(elem);
        current = elem;
    }

    public void endElement(String name) throws SAXException {
        // The tag name is ignored; the handler climbs one level and relies on the parser to report
        // balanced start and end tags.
        current = (Node)current.getParentNode();
    }

    public void characters(char ch[], int start, int length) throws SAXException {
        // Every callback makes its own text node, so one run of text split across calls becomes
        // several adjacent text nodes.
        current.appendChild(document.createTextNode(new String(ch, start, length)));
    }

    public void ignorableWhitespace(char ch[], int start, int length) throws SAXException {
        // Whitespace is kept as ordinary text rather than dropped.
        characters(ch, start, length);
    }

    public void processingInstruction(String target, String data) throws SAXException {
        current.appendChild(document.createProcessingInstruction(target, data));
    }

    /**
     * Comments are kept in the tree under the current node, like processing instructions.
     */
    public void comment(String comment) {
        current.appendChild(document.createComment(comment));
    }
} // end class SAXHandler
