/*
 * Contract for nodes that write their own XML start and end markup.
 */
package com.meltatra.dom;

import java.io.Writer;

public interface XmlView {

    public void xmlStart(Writer out, String leader, boolean hasChildren);

    public void xmlEnd(Writer out, String leader);
}
