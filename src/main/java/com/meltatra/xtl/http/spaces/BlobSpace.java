/*
 * Presents a Blob to the template engine as a read-only space. The "contenttype" key yields the
 * blob's content type, "content" its full byte array, "contentlength" its size as a decimal
 * string, and a null key its description. Only the first two keys appear in listings, and writes
 * are ignored.
 */
package com.meltatra.xtl.http.spaces;

import com.meltatra.xtl.Listing;
import com.meltatra.xtl.Space;
import com.meltatra.xtl.Spaces;
import com.meltatra.xtl.XTL;
import com.meltatra.xtl.Trace;
import com.meltatra.xtl.core.spaces.BasicListing;
import com.meltatra.xtl.http.Blob;

import java.io.IOException;
import java.util.Vector;

public class BlobSpace implements Space {

    /**
     * Shared by all instances; both listing methods enumerate it when called with a null pattern
     * or value, and otherwise hand back opts unchanged.
     */
    static  Vector theKeys = new Vector();
    static {
        theKeys.addElement("contenttype");
        theKeys.addElement("content");
    }

    Blob blob = null;

    public BlobSpace (Blob blob) {
        this.blob = blob;
    } 

    public Blob getBlob() { return blob; }

    public Listing getListing (String pattern, Listing opts) {
        if (pattern == null) {
            return new BasicListing(this, theKeys.elements());
        }
        return opts;
    }

    public Listing getListing (String value, String attributes, Listing opts){
        if (value == null) {
            return new BasicListing(this, theKeys.elements());
        }
        return opts;
    }

    public Object getValue (String key, Object defaults) {
        Object obj = defaults;
        if (key == null) {
            return blob.toString();
        } else if (key.equals("contenttype")) {
            obj = blob.getContentType();
        } else if (key.equals("content")) {
	    try {
		obj = blob.getBytes();
	    } catch (IOException ex) {
		XTL.log("IO Error in getting content" +
			" for blob: " + blob);
	    }
        } else if (key.equals("contentlength")) {
	    int i = blob.getSize();
	    if (i != -1)
		obj = Integer.toString(i);
	}

        if (XTL.isTracing) {
            XTL.trace(Trace.EVAL_DETAIL, "BlobSpace.getValue(" + key + ", "
		      + defaults + ") => " + obj);
        }
	return obj;
    }

    
    public  String getStringValue (String key, String defaults,Spaces spaces){
        // Passing null as the default means any unmatched key falls back to the defaults string
        // here.
        Object obj = getValue(key, null);
        if (obj == null)
	    return defaults;
	return obj.toString();
    }
    
    public void setValue (String key, Object value) {
	    // do nothing
    }

    public String toString () {
        return blob.toString();
    }
}
