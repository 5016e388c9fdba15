package com.meltatra.dom;

/**
 * The DOM's exception, raised by the nodes of this package with one of the
 * codes that org.w3c.dom.DOMException defines.
 */
public class DOMException extends org.w3c.dom.DOMException {

    public DOMException(short code, String message) {
        super(code, message);
    }
}
