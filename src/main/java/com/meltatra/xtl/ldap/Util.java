/*
 * Static helpers for the LDAP tags and spaces and for the tags that encode values: attribute
 * subsets by name, splitting, hex, UTF-8, URL and base64 encoding.
 */
package com.meltatra.xtl.ldap;

import java.util.Enumeration;
import java.util.StringTokenizer;
import java.util.Vector;
import netscape.ldap.LDAPAttribute;
import netscape.ldap.LDAPAttributeSet;

public class Util {

    /** the scheme for URLencode: encode a value for an http URL */
    public static final int httpScheme = 0;

    /**
     * The attributes of set named in names, a list separated by commas or bars; the names
     * match case-insensitively.
     */
    public static LDAPAttributeSet getAttributeSubset(LDAPAttributeSet set, String names) {
	LDAPAttributeSet subset = new LDAPAttributeSet();
	String[] wanted = split(names, names.indexOf('|') >= 0 ? '|' : ',');
	Enumeration attrs = set.getAttributes();
	while (attrs.hasMoreElements()) {
	    LDAPAttribute attr = (LDAPAttribute)attrs.nextElement();
	    for (int i = 0; i < wanted.length; i++)
		if (attr.getName().equalsIgnoreCase(wanted[i]))
		    subset.add(attr);
	}
	return subset;
    }

    /** the trimmed, non-empty pieces of s between the separators */
    public static String[] split(String s, char separator) {
	Vector pieces = new Vector();
	StringTokenizer st = new StringTokenizer(s, String.valueOf(separator));
	while (st.hasMoreTokens()) {
	    String piece = st.nextToken().trim();
	    if (piece.length() > 0)
		pieces.addElement(piece);
	}
	String[] result = new String[pieces.size()];
	pieces.copyInto(result);
	return result;
    }

    public static String toHex(byte[] buf) {
	StringBuffer sb = new StringBuffer();
	for (int i = 0; i < buf.length; i++) {
	    sb.append(Character.forDigit((buf[i] >> 4) & 0xf, 16));
	    sb.append(Character.forDigit(buf[i] & 0xf, 16));
	}
	return sb.toString();
    }

    /** each UTF-8 byte of s as one char, as the LDAP SDK sends a String's chars */
    public static String toUTF8string(String s) {
	try {
	    return new String(s.getBytes("UTF8"), "ISO-8859-1");
	} catch (java.io.UnsupportedEncodingException ex) {
	    return s;
	}
    }

    public static String URLencode(String s, int scheme) {
	try {
	    return java.net.URLEncoder.encode(s, "UTF-8");
	} catch (java.io.UnsupportedEncodingException ex) {
	    return s;
	}
    }

    public static String base64Encode(byte[] data) {
	return java.util.Base64.getMimeEncoder().encodeToString(data);
    }
}
