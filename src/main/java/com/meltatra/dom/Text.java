/*
 * Text node that adds splitting and output on top of CharacterData. Both HTML and XML output write
 * the data as is, ignore the indent leader and have no closing part, so text stays inline with the
 * surrounding markup.
 */
package com.meltatra.dom;

import com.meltatra.properties.Properties;

import java.io.IOException;
import java.io.Writer;

public class Text
    extends CharacterData implements org.w3c.dom.Text,HtmlView,XmlView {

    public
    Text() {
        super("Text");
    }

    public
    Text(String name) {
        super(name);
    }

    /**
     * Example: value hello with offset 2 leaves he here and returns a new node holding lo. Offset
     * equal to the length returns an empty node. The new node comes from the owner document and is
     * not put into any child list here.
     */
    public
    org.w3c.dom.Text splitText(int offset) throws DOMException {
        if(readonly)
            throw new DOMException((short) 7,
                                   Properties.getProperty("com.meltatra.xtl.dom.Messages",
                                                          "err7", null));

        // Offsets 0 through the length are accepted, so both ends are valid split points.
        if(value == null || offset < 0 || offset > value.length())
            throw new DOMException((short) 1,
                                   Properties.getProperty("com.meltatra.xtl.dom.Messages",
                                                          "err1", null));

        String result=value.substring(offset);
        value=value.substring(0, offset);
        return owner.createTextNode(result);

    }

    /**
     * The leader is not written, so text is never indented; an IOException is dropped silently.
     */
    public
    void htmlStart(Writer out,String leader) {
        try
        {
            out.write(getData());
        	out.flush();
        } catch (IOException ex){}
    }
    
    public
    void htmlEnd(Writer out,String leader) {}

    public
    void xmlStart(Writer out, String leader, boolean hasChildren) {
        try
        {
            out.write(getData());
        	out.flush();
        } catch (IOException ex){}
    }
        
    public
    void xmlEnd(Writer out, String leader) {}

    /* DOM Level 2 and 3 methods, which nothing here calls */
    public boolean isElementContentWhitespace() { return false; }
    public String getWholeText() { return null; }
    public org.w3c.dom.Text replaceWholeText(String content) throws org.w3c.dom.DOMException { return null; }
} // end class Text
