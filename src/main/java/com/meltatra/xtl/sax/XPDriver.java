/*
 * Adapts the base SAX driver so that XML comments reach a handler of this package's
 * DocumentHandler type, as plain comment strings.
 */
package com.meltatra.xtl.sax;

import com.jclark.xml.parse.CommentEvent;
import com.jclark.xml.sax.Driver;

public class XPDriver extends Driver implements Parser {
    protected DocumentHandler documentHandler=null;
    
    public XPDriver() {
    }
    
    public void setDocumentHandler(DocumentHandler h) {
        super.setDocumentHandler(h);
        // Kept alongside the base driver's copy so that comment() can call the comment method,
        // which only this package's handler type declares.
        this.documentHandler=h;
    }
    
    // Override the driver's comment function and 
    // call the new comment function on documentHandler
    public void comment(CommentEvent ce) 
    {
        // Comments are dropped when no handler of this type has been set or when the event is
        // null.
        if(documentHandler != null && ce != null)
        {
            documentHandler.comment(ce.getComment());
        }
    }
}
