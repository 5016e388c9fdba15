/*
 * CDATA text node that writes its raw data, with no indentation, for HTML output and inside CDATA
 * delimiters for XML output. The end calls write nothing, and write failures are swallowed.
 */
package com.meltatra.dom;

import java.io.IOException;
import java.io.Writer;

public class CDATASection extends Text implements org.w3c.dom.CDATASection,
					HtmlView, XmlView {

    public CDATASection() {
	super("CDATASection");
    }
    // HtmlView Interface
    public void htmlStart(Writer out, String leader) {
	try {
	    out.write(getData());
            out.flush();
	} catch (IOException ex) {}
    }
    public void htmlEnd(Writer out, String leader) {
    }

    // XmlView Interface
    public void xmlStart(Writer out, String leader, boolean hasChildren) {
	try {
	    out.write("<![CDATA[" + getData() + "]]>");
	    out.flush();
	} catch (IOException ex) {}
    }
    public void xmlEnd(Writer out, String leader) {
    }
}
