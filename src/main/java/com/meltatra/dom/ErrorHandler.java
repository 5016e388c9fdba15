/*
 * Receives SAX parser callbacks and writes each problem to Document.log with the exception
 * message, line and column. Warnings and errors are only logged, so parsing may go on; fatal
 * errors are logged, then handled as below.
 */
package com.meltatra.dom;

import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

// Logs parser problems; a fatal error resets the SAX handler and is rethrown
public class ErrorHandler implements org.xml.sax.ErrorHandler {

    /**
     * Both stay null with the no-argument constructor; only fatalError reads them, and then
     * rethrows without a reset.
     */
    DOMImplementation domImpl = null;
    SAXHandler saxHandler = null;

    public ErrorHandler() {}

    public ErrorHandler(DOMImplementation domImpl, SAXHandler saxHandler) {
        this.domImpl = domImpl;
        this.saxHandler = saxHandler;
    }

    public
    void warning(SAXParseException exception)
        throws SAXException {
        Document.log("PARSER Warning: " + exception.getMessage() +
                     " on line: " + exception.getLineNumber() +
                     " at character: " + exception.getColumnNumber());
    }

    public
    void error(SAXParseException exception)
        throws SAXException {
        Document.log("PARSER Error: " + exception.getMessage() +
                     " on line: " + exception.getLineNumber() +
                     " at character: " + exception.getColumnNumber());
    }

    public
    void fatalError(SAXParseException exception)
        throws SAXException {
        Document.log("PARSER Fatal Error!!: " + exception.getMessage() +
                     " on line: " + exception.getLineNumber() +
                     " at character: " + exception.getColumnNumber());
        // The reset must come before the throw, since nothing after the throw would run; a handler
        // made without one has nothing to reset.
        if (saxHandler != null)
            saxHandler.init(domImpl, this);
        throw exception;
    }

} // end class ErrorHandler
