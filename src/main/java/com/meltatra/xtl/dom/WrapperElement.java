/*
 * An element whose empty startTag and endTag overrides mean that only its children are written
 * out; size reports the child count, which is zero when there is no children list.
 */
package com.meltatra.xtl.dom;

import com.meltatra.dom.Document;

import java.io.Writer;

/**
 * WrapperElement
 *
 * An element whose start and end tags are not written.
 *
 */

public class WrapperElement extends com.meltatra.dom.Element
{
    
    /** returns the number children nodes held by this DOM Element **/
    public int size() {
	return (children != null ? children.size() : 0);
    }

    public void init(Document document, String tagName)
    {
	super.init(document, tagName);
    }

    public void startTag(Writer out) {}
    public void endTag(Writer out) {}
}
