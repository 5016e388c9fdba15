/*
 * Contract for nodes that write their own opening and closing markup.
 */
package com.meltatra.dom;

import java.io.Writer;

public interface HtmlView {

    public void htmlStart(Writer out, String leader);

    public void htmlEnd(Writer out, String leader);
}
