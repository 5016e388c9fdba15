/*
 * Contract for tag handlers that evaluate or quote a document element against the given spaces.
 */
package com.meltatra.xtl;

import com.meltatra.dom.Document;

import org.w3c.dom.Element;

/**
 * Tag supports the processing of a tag with a
 * quote() and eval()
 */
public interface Tag {
    boolean eval(Spaces spaces, Document doc, Element el);
    boolean quote(Spaces spaces, Document doc, Element el);
}
