/*
 * Node for a processing instruction. Its target is kept in its own field and its data in the
 * inherited value field, so getNodeValue and getData return the same string. HTML and XML output
 * are identical: one line of markup at the current indent, with no closing part.
 */
package com.meltatra.dom;

import com.meltatra.properties.Properties;

import java.io.IOException;
import java.io.Writer;

public class ProcessingInstruction
    extends Node implements org.w3c.dom.ProcessingInstruction,HtmlView,XmlView {

    protected
    String target=null;

    public
    ProcessingInstruction() {
        super("ProcessingInstruction");
    }

    /**
     * Sets only owner and contents; the node name stays the one given by the constructor.
     */
    public
    void init(Document owner, String target, String data) {
        super.init(owner);
        this.target=target;
        this.value=data;
    }

    public
    String getData() {
        return value;
    }

    public
    String getTarget() {
        return target;
    }

    public
    void setData(String data)
            throws DOMException {
        if(readonly)
            throw new DOMException((short) 7,
                                   Properties.getProperty("com.meltatra.xtl.dom.Messages",
                                                          "err7", null));
        this.value=data;
    }

    /**
     * Example: leader of two spaces, target t, data d writes "  <?t d?>" plus a newline. An
     * IOException is dropped silently.
     */
    public
    void htmlStart(Writer out,String leader) {
        try
        {
                out.write(leader);
                out.write("<?");
                out.write(target);
                out.write(" ");
                out.write(value);
                out.write("?>\n");
        		out.flush();
        } catch (IOException ex){}
    }

    public
    void htmlEnd(Writer out,String leader) {}
        
    /**
     * hasChildren is ignored; the XML form reuses the HTML output.
     */
    public
    void xmlStart(Writer out, String leader, boolean hasChildren) {
        htmlStart(out,leader);
    }

    public
    void xmlEnd(Writer out, String leader) {}
    
} // end class ProcessingInstruction
