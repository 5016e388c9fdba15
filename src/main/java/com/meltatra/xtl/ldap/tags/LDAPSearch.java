/*
 * Runs an LDAP search and exposes the results either as a ResultsListing under list-id or as an
 * EntriesSpace under space-id. eval parses the connection, scope, filter, attribute and size
 * parameters, connects, optionally binds, then searches. A listing keeps the connection and can be
 * walked now or, with start-paged, later through the resume parameter, which reaches the first
 * eval overload. cleanFilter and getFilterList call each other to normalise compound filters. A
 * failure at each step goes through handleResponse with ignoreSuccess, which runs on-failure and
 * disconnects.
 */
package com.meltatra.xtl.ldap.tags;

import com.meltatra.dom.Document;
import com.meltatra.xtl.Space;
import com.meltatra.xtl.Spaces;
import com.meltatra.xtl.Trace;
import com.meltatra.xtl.XTL;
import com.meltatra.xtl.ldap.Response;
import com.meltatra.xtl.ldap.Util;
import com.meltatra.xtl.ldap.spaces.EntriesSpace;
import com.meltatra.xtl.ldap.spaces.ResultsListing;

import java.util.Vector;

import netscape.ldap.LDAPConnection;
import netscape.ldap.LDAPException;
import netscape.ldap.LDAPSearchConstraints;
import netscape.ldap.LDAPSearchResults;

import org.w3c.dom.Element;

public class LDAPSearch extends LDAPOperation {
  /**
   * Continues a listing stored by an earlier search; an unknown id or a space of another type is
   * not an error and returns true.
   */
  public boolean eval(String resumeId, Spaces spaces, Document newDoc, Element current) {
    Space sp = spaces.getSpace(resumeId);
    if (sp == null || !(sp instanceof ResultsListing)) {
      // resume not found or not a ResultsListing
      return true;
    }

    ResultsListing listing = (ResultsListing) sp;
    boolean status = forAll(listing, spaces, newDoc, current);
    
    // Once the listing reports it is finished, it is removed, so a later resume with the same id
    // simply returns true.
    if (listing.finished())
      spaces.removeSpace(listing.id);

    return status;
  }

  public boolean eval(Spaces spaces, Document newDoc, Element current) {
    String p = (current != null ? current.getNodeName() : "null");
    LDAPConnection conn = null;

    try {
      // level
      String level = getNamedParam("level", spaces, null);

      // check for resume
      // return if found and resume called
      String resumeId = getNamedParam("resume", spaces, null);
      // A non-empty resume skips all parameter parsing and connecting.
      if (resumeId != null && resumeId.length() > 0) {
	return eval(resumeId, spaces, newDoc, current);
      }

      // two tag ids are allowed and only one is required
      // list-id  (results listing)
      // space-id (entries space)
      boolean listIt = true;
      // list-id wins when both ids are given; listIt stays true only for list-id.
      String id = getNamedParam("list-id", spaces, null);
      if (id == null) {
	id = getNamedParam("space-id", spaces, null);
	listIt = false;
      }
      // Only the presence of start-paged is tested, not its value.
      boolean startPaged = (getNamedParam("start-paged", spaces, null) != null);
      // The message names list-id, although space-id would also satisfy the check.
      if (id == null) {
	return doExcept("missingAttribute", "list-id is a required attribute", spaces, newDoc, current);
      }

      // host to connect to
      String host = getNamedParam("host", spaces, "localhost", "ldap-host.default");

      // port to connect to
      String portStr = getNamedParam("port", spaces, "389", "ldap-port.default");
      int port = 389;
      try {
	port = Integer.parseInt(portStr);
      } catch (Exception ex) {}

      // user dn for bind (optional)
      String user = getNamedParam("user", spaces, "");

      // password for user dn for bind (optional)
      String passwd = getNamedParam("passwd", spaces, "");

      // search args
      // scope - base|onelevel|subtree, default subtree
      String scopeName = getNamedParam("scope", spaces, "subtree");
      // An unrecognised scope name keeps this subtree default.
      int scope = LDAPConnection.SCOPE_SUB;
      if (scopeName.equals("base")) {
	scope = LDAPConnection.SCOPE_BASE;
      }
      else if (scopeName.equals("onelevel")) {
	scope = LDAPConnection.SCOPE_ONE;
      }
      else if (scopeName.equals("subtree")) {
	scope = LDAPConnection.SCOPE_SUB;
      }

      // base dn
      String dn = getNamedParam("base", spaces, "");

      // filter
      String filter = getNamedParam("filter", spaces, "(objectclass=*)");
      // Carriage returns, tabs and newlines become spaces, so a filter written across several
      // lines is searched as one line.
      filter = filter.replace('\r', ' ');
      filter = filter.replace('\t', ' ');
      filter = filter.replace('\n', ' ').trim();
      
      // clean up the filter, if it is a compound filter.
      filter = cleanFilter(filter);
	
      // cope with i18n
      if (filter != null && filter.length() > 0)
          filter = Util.toUTF8string(filter);

      // attrs
      String attrNames = getNamedParam("attrs", spaces, null);
      // attrs stays null when the attrs parameter is absent.
      String[] attrs = null;
      if (attrNames != null) {
	// default separator
	if (attrNames.indexOf(',') > -1) {
	  // "cn,mail" is split on commas; a list without any comma, such as "cn|mail", is split on
	  // '|'.
	  attrs = Util.split(attrNames, ',');
	}
	else {
	  // use | as separator
	  attrs = Util.split(attrNames, '|');
	}
      }

      if (XTL.isTracing)
	XTL.trace(Trace.EVAL, getTagName() + "[" + p + "] id=" + id + (listIt ? " listing" : " space")
		  + ", host=" + host
		  + ", port=" + port
		  + ", user='" + user + "'"
		  + ", passwd='" + (passwd != null && passwd.length() > 0 ? "********" : "") + "'"
		  + ", scope=" + scope
		  + ", base=" + dn
		  + ", filter=" + filter
		  + ", attrs=" + attrs
		  );

      // make connection and initialize trace
      conn = makeConnection(spaces);
      Response resp = new Response(null);

      try {
	conn.connect(host, port);
      } catch (LDAPException lex) {
	resp = new Response(lex);
      } catch (Exception ex) {
	return doExcept(ex.getClass().getName(), "connect failure", spaces, newDoc, current, conn);
      }

      if (!handleResponse(resp, spaces, newDoc, current, "connect", conn, true)) {
	return false;
      }

      // bind (optional)
      if (user != null && user.length() > 0) {
	if (passwd != null && passwd.length() > 0) {
	  // user/passwd present  
	  // simple bind with credentials

	  // perform simple bind with credentials
	  try {
	    conn.bind(user, passwd);
	  } catch ( LDAPException ex ) {
	    resp = new Response(ex);
	  } catch ( Exception ex ) {
	    return doExcept(ex.getClass().getName(), "bind failure", spaces, newDoc, current, conn);
	  }
	  if (!handleResponse(resp, spaces, newDoc, current, "bind", conn, true)) {
	    return false;
	  }
	}
      }

      // search constraints and page size
      LDAPSearchConstraints constraints = new LDAPSearchConstraints();
      // The entries parameter overrides the property, but a value that fails to parse falls back
      // to 25, not to the property's value.
      int maxEntries = 25;
      String maxStr = XTL.getXtlProperty("com.innosoft.max.entries", "25");
      maxStr = getNamedParam("entries", spaces, maxStr);
      try {
	maxEntries = Integer.parseInt(maxStr);
      } catch (Exception ex) {}
      // A count of zero or less leaves the constraints' own result limit unchanged.
      if (maxEntries > 0)
	constraints.setMaxResults(maxEntries);

      // pageSize is only given to a ResultsListing; the space-id path ignores it.
      int pageSize = 0;
      String szStr = XTL.getXtlProperty("com.innosoft.page.size", "0");
      szStr = getNamedParam("pagesz", spaces, szStr);
      try {
	pageSize = Integer.parseInt(szStr);
      } catch (Exception ex) {}

      boolean attrsOnly = false;
      LDAPSearchResults results = null;
      try {
	// With attrsOnly false, attribute values are returned along with their names.
	results = conn.search(dn, scope, filter, attrs, attrsOnly, constraints);
      } catch (LDAPException ex) {
	resp = new Response(ex);
      } catch (Exception ex) {
	return doExcept(ex.getClass().getName(), "search failure", spaces, newDoc, current, conn);
      }

      if (!handleResponse(resp, spaces, newDoc, current, "search", conn, true)) {
	return false;
      }

      boolean status = true;

      if (listIt) {
	// conn is handed to the listing, and this path never disconnects it.
	ResultsListing listing = new ResultsListing(results, pageSize, conn, id);
	spaces.addSpace(level, id, listing);
  
	// With start-paged the listing is only stored; a later tag whose resume names this id walks
	// it.
	if (startPaged)
	  return true;
	
	status = forAll(listing, spaces, newDoc, current);
	// A finished listing is removed at once; an unfinished one stays available for resume.
	if (listing.finished())
	  spaces.removeSpace(id);
      }
      else {
	EntriesSpace es = new EntriesSpace(results);
	// id is bound only when the count is present and not "0", so an empty result leaves id unset.
	String n = es.getStringValue("space.item.count", null, spaces);
	if (n != null && !n.equals("0")) {
	  spaces.addSpace(level, id, es);
        }
	resp = disconnect(conn);
	// With ignoreSuccess, on-success does not run here; a failed disconnect still runs on-failure.
	if (!handleResponse(resp, spaces, newDoc, current, "close", conn, true)) {
	  return false;
	}
      }

      return status;
    }
    catch (Exception ex) {
      XTL.log(ex, getTagName() + "[" + p + "]");
      return doExcept(ex.getClass().getName(), ex.getMessage(), spaces, newDoc, current, conn);
    }
  }

  /**
   * Strips one outer pair of parentheses, and for a compound filter rebuilds it from its top-level
   * subfilters, each cleaned recursively and joined by single spaces. Example: "( & (cn=a)  (sn=b)
   * )" becomes "& (cn=a)  (sn=b)", its parts "(cn=a)" and "(sn=b)" are rejoined as "&(cn=a)
   * (sn=b)", and the result is "(&(cn=a) (sn=b))".
   */
  public static String cleanFilter(String filter) {
    String f = new String(filter);
    boolean enclosed = false;
    String s = "";

    f = f.trim();
 
    // Remove enclosing parantheses if any.
    if (f.startsWith("(") && f.endsWith(")")) {
	f = f.substring(1, f.length()-1).trim();
	enclosed = true;
    }

    // Any text between subfilters that is not inside parentheses is dropped by getFilterList.
    if (f.startsWith("&") || f.startsWith("|") || f.startsWith("!")) {
	String[] filters = 
		getFilterList(f.substring(1, f.length()));
	// An operator with no subfilters, as in "(&)", yields an empty string without parentheses.
	if (filters.length == 0)
	return "";
	for (int i=0; i < filters.length; i++) {
	    s = s + " " + filters[i];
	}
	// Remove any starting or ending spaces.
	s = s.trim();
	if (s.equals(""))
		return "";
	s = f.substring(0, 1) + s;
    }
    else {
	// A simple filter comes back unchanged apart from trimming.
	s = f.substring(0, f.length());
    }
    if (enclosed) {
	return "(" + s + ")";
    }
    else {
	return s;
    }
  }
  
  /**
   * Tracks nesting depth: start is set at a '(' found at depth 0, and a group ends when a ')'
   * brings the depth back to 0. Example: "(a)(|(b)(c))" gives "(a)" and "(|(b)(c))", each passed
   * through cleanFilter. A group still open at the end of the text is not returned.
   */
  public static String[] getFilterList(String list) {
    list = list.trim();
    int level = 0;
    int start = 0;
    int end=0;
    Vector v = new Vector();
    for (int i=0; i<list.length(); i++) {
      if (list.charAt(i) == '(') {
        if (level == 0) {start = i;}
        level++;
      }
      if (list.charAt(i) == ')') {
        level--;
        if (level == 0) {
          end = i;
          v.addElement(cleanFilter(list.substring(start, end+1)));
        }
      }
    }
    // Convert vector to string array.
    String[] f = new String[v.size()];
    for (int i=0; i < v.size(); i++)
    f[i] = (String)v.elementAt(i);

    return f;

  } 
}
