/*
 * Exposes the fields of one servlet request as a read-only space of string keys. getValue tests
 * the key against a fixed chain of names and prefixes and calls the matching request getter. It
 * turns numeric fields into decimal strings and looks up any key that matches nothing as a request
 * header. getStringValue wraps getValue, converts the result with toString, and falls back to its
 * default when the lookup yields null. The static key list is used only for listings.
 */
package com.meltatra.xtl.http.spaces;

import com.meltatra.xtl.Listing;
import com.meltatra.xtl.Space;
import com.meltatra.xtl.Spaces;
import com.meltatra.xtl.core.spaces.BasicListing;

import java.util.Vector;

import javax.servlet.ServletRequest;
import javax.servlet.http.HttpServletRequest;

public class HttpServletRequestSpace implements Space {

    HttpServletRequest request = null;
    /**
     * Names returned by a listing with a null pattern or value; static and shared by all
     * instances.
     */
    static  Vector theKeys = new Vector();
    static {
        theKeys.addElement("method");
        theKeys.addElement("uri");
        theKeys.addElement("path");
        theKeys.addElement("pathinfo");
        theKeys.addElement("pathtranslated");
        theKeys.addElement("query");
        theKeys.addElement("user");
        theKeys.addElement("authtype");

        theKeys.addElement("contenttype");
        theKeys.addElement("characterencoding");
        theKeys.addElement("contentlength");
        theKeys.addElement("protocol");
        theKeys.addElement("scheme");
        theKeys.addElement("servername");
        theKeys.addElement("serverport");
        theKeys.addElement("remoteaddr");
        theKeys.addElement("remotehost");
        theKeys.addElement("realpath");
        theKeys.addElement("baseuri");
        theKeys.addElement("basedir");
    }

    public HttpServletRequestSpace (HttpServletRequest request) {
        this.request = request;
    } 

    public HttpServletRequest getRequest() { return request; }

    public Listing getListing (String pattern, Listing opts) {
        if (pattern == null) {
            return new BasicListing(this, theKeys.elements());
        }
        return opts;
    }

    /**
     * Returns the directory part of a path with a trailing slash. Example: "/a/b/page" has its
     * last slash at index 4, giving "/a/b" plus "/" = "/a/b/"; a null, empty or one-character path
     * gives "/".
     */
    protected String getDirPath(String pi) {
	if (pi != null && pi.length() > 1) {
	    int x = pi.lastIndexOf('/');
	    return pi.substring(0, x) + "/";
	}
	return "/";
    }

    public Listing getListing (String value, String attributes, Listing opts){
        if (value == null) {
            return new BasicListing(this, theKeys.elements());
        }
        return opts;
    }

    public Object getValue (String key, Object defaults) {
        Object obj = defaults;
        // A null key leaves defaults as the result.
        if (key == null) {
	    ;// do nothing
        } else if (key.equals("method")) {
            obj = request.getMethod();
        } else if (key.equals("uri")) {
            obj = request.getRequestURI();
        } else if (key.equals("path")) {
            obj = request.getServletPath();
        } else if (key.equals("pathinfo")) {
            obj = request.getPathInfo();
        } else if (key.equals("pathtranslated")) {
            obj = request.getPathTranslated();
        } else if (key.equals("query")) {
            obj = request.getQueryString();
        } else if (key.equals("user")) {
            obj = request.getRemoteUser();
        } else if (key.equals("authtype")) {
            obj = request.getAuthType();
        } else if (key.equals("contenttype")) {
            obj = request.getContentType();
        } else if (key.equals("characterencoding")) {
            obj = request.getCharacterEncoding();
        } else if (key.equals("contentlength")) {
	    // The servlet API reports an unknown length as -1, and in that case defaults is kept.
	    int i = request.getContentLength();
	    if (i != -1) 
		obj = Integer.toString(i);
        } else if (key.equals("protocol")) {
            obj = request.getProtocol();
        } else if (key.equals("scheme")) {
            obj = request.getScheme();
        } else if (key.equals("servername")) {
            obj = request.getServerName();
        } else if (key.equals("serverport")) {
	    int i = request.getServerPort();
	    // A port of zero or below leaves defaults in place.
	    if (i > 0)
		obj = Integer.toString(i);
		
        } else if (key.equals("remoteaddr")) {
            obj = request.getRemoteAddr();
        } else if (key.equals("remotehost")) {
            obj = request.getRemoteHost();
        } else if (key.startsWith("realpath.")) {
            obj = request.getRealPath(key.substring(key.indexOf('.')+1));
        } else if (key.equals("cookies")) {
            obj = request.getCookies();
        } else if (key.startsWith("header.")) {
            obj = request.getHeader(key.substring(key.indexOf('.')+1));
        } else if (key.equals("basedir")) {
            obj = getDirPath(request.getPathInfo());
        } else if (key.equals("baseuri")) {
            obj = "http://" + request.getHeader("host") +
		getDirPath(request.getPathInfo());
        } else  if (key.equals("space.item.count")) {	    
	    // Returns the fixed string "17" whatever defaults holds.
	    return Integer.toString(17);
        }else {
            // Because this branch comes last, every name not matched above is read as a header
            // name.
            obj = request.getHeader(key); // return HttpHeader value.
        }
	return obj;
    }

    
    public  String getStringValue (String key, String defaults,Spaces spaces){
        Object obj = getValue(key, null);
        if (obj == null)
	    return defaults;
	return obj.toString();
    }
    
    public void setValue (String key, Object value) {
	    ; // do nothing
    }
}
