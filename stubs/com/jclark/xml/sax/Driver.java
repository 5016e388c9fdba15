/*
 * Stand-in for the XP parser's SAX 1 driver (no registry serves XP): parses through the JDK's
 * own SAX parser and hands on each event to a SAX 1 DocumentHandler, and each comment to
 * comment(CommentEvent), which subclasses override.
 */
package com.jclark.xml.sax;

import com.jclark.xml.parse.CommentEvent;
import java.io.IOException;
import java.util.Locale;
import javax.xml.parsers.SAXParserFactory;
import org.xml.sax.AttributeList;
import org.xml.sax.Attributes;
import org.xml.sax.DTDHandler;
import org.xml.sax.DocumentHandler;
import org.xml.sax.EntityResolver;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.ext.DefaultHandler2;

public class Driver implements org.xml.sax.Parser {
    private DocumentHandler documentHandler;
    private ErrorHandler errorHandler;
    private EntityResolver entityResolver;
    private DTDHandler dtdHandler;

    /**
     * This stub ignores the locale; the SAX 1 Parser contract lets a parser use it for its error
     * and warning messages, or throw a SAXException for a locale it doesn't support.
     */
    public void setLocale(Locale locale) {}
    public void setEntityResolver(EntityResolver resolver) { entityResolver = resolver; }
    public void setDTDHandler(DTDHandler handler) { dtdHandler = handler; }
    public void setDocumentHandler(DocumentHandler handler) { documentHandler = handler; }
    public void setErrorHandler(ErrorHandler handler) { errorHandler = handler; }

    public void comment(CommentEvent event) {}

    public void parse(String systemId) throws SAXException, IOException {
        parse(new InputSource(systemId));
    }

    public void parse(InputSource source) throws SAXException, IOException {
        XMLReader reader;
        try {
            reader = SAXParserFactory.newInstance().newSAXParser().getXMLReader();
        } catch (Exception ex) {
            throw new SAXException(ex);
        }
        Events events = new Events();
        reader.setContentHandler(events);
        reader.setProperty("http://xml.org/sax/properties/lexical-handler", events);
        if (errorHandler != null) reader.setErrorHandler(errorHandler);
        if (entityResolver != null) reader.setEntityResolver(entityResolver);
        if (dtdHandler != null) reader.setDTDHandler(dtdHandler);
        reader.parse(source);
    }

    /** Turns the JDK's SAX 2 events into SAX 1 ones. */
    private class Events extends DefaultHandler2 {
        public void setDocumentLocator(Locator locator) {
            if (documentHandler != null) documentHandler.setDocumentLocator(locator);
        }
        public void startDocument() throws SAXException {
            if (documentHandler != null) documentHandler.startDocument();
        }
        public void endDocument() throws SAXException {
            if (documentHandler != null) documentHandler.endDocument();
        }
        public void startElement(String uri, String local, String qName, Attributes atts)
            throws SAXException {
            if (documentHandler != null) documentHandler.startElement(qName, new Attrs(atts));
        }
        public void endElement(String uri, String local, String qName) throws SAXException {
            if (documentHandler != null) documentHandler.endElement(qName);
        }
        public void characters(char[] ch, int start, int length) throws SAXException {
            if (documentHandler != null) documentHandler.characters(ch, start, length);
        }
        public void ignorableWhitespace(char[] ch, int start, int length) throws SAXException {
            if (documentHandler != null) documentHandler.ignorableWhitespace(ch, start, length);
        }
        public void processingInstruction(String target, String data) throws SAXException {
            if (documentHandler != null) documentHandler.processingInstruction(target, data);
        }
        public void comment(char[] ch, int start, int length) {
            Driver.this.comment(new CommentEvent(new String(ch, start, length)));
        }
    }

    private static class Attrs implements AttributeList {
        private Attributes atts;
        Attrs(Attributes atts) { this.atts = atts; }
        public int getLength() { return atts.getLength(); }
        public String getName(int i) { return atts.getQName(i); }
        public String getType(int i) { return atts.getType(i); }
        public String getValue(int i) { return atts.getValue(i); }
        public String getType(String name) { return atts.getType(name); }
        public String getValue(String name) { return atts.getValue(name); }
    }
}
