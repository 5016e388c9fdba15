/*
 * Renames an LDAP subtree by copying it rather than with a modify-DN request. eval reads the
 * connection and DN parameters, connects through makeConnection and binds if credentials are
 * given. It then calls copySubtree to recreate old-dn and every descendant under new-dn, and calls
 * deleteSubtree to remove the old tree when delete-old is "yes". An LDAPException at any step
 * becomes a Response that handleResponse checks with ignoreSuccess set, so a failure runs
 * on-failure, disconnects and makes eval return false. Only the final close check can run
 * on-success.
 */
package com.meltatra.xtl.ldap.tags;

import com.meltatra.dom.Document;
import com.meltatra.xtl.Spaces;
import com.meltatra.xtl.Trace;
import com.meltatra.xtl.XTL;
import com.meltatra.xtl.ldap.Response;

import netscape.ldap.LDAPAttribute;
import netscape.ldap.LDAPAttributeSet;
import netscape.ldap.LDAPConnection;
import netscape.ldap.LDAPDN;
import netscape.ldap.LDAPEntry;
import netscape.ldap.LDAPException;
import netscape.ldap.LDAPSearchResults;

import org.w3c.dom.Element;

public class LDAPRename extends LDAPOperation {
  public boolean eval(Spaces spaces, Document newDoc, Element current) {
    String p = (current != null ? current.getNodeName() : "null");
    LDAPConnection conn = null;

    try {
      // host to connect to
      String host = getNamedParam("host", spaces, "localhost", "ldap-host.default");

      // port to connect to
      String portStr = getNamedParam("port", spaces, "389", "ldap-port.default");
      // A port that fails to parse, such as "abc", leaves 389 in place.
      int port = 389;
      try {
	port = Integer.parseInt(portStr);
      } catch (Exception ex) {}

      // user dn for bind (optional)
      String user = getNamedParam("user", spaces, "");

      String passwd = getNamedParam("passwd", spaces, "");

      String oldDn = getNamedParam("old-dn", spaces, "");
      String newDn = getNamedParam("new-dn", spaces, "");

      String deleteOldStr = getNamedParam("delete-old", spaces, "yes");
      // Only the exact value "yes" deletes; "no", "Yes" or an empty string keep the old subtree.
      boolean deleteOld =  deleteOldStr.equals("yes");

      if (XTL.isTracing)
	XTL.trace(Trace.EVAL, getTagName() + "[" + p + "] "
		  + "host=" + host
		  + ", port=" + port
		  + ", user=" + user
		  + ", passwd=" + (passwd != null && passwd.length() > 0 ? "********" : "")
		  + ", old-dn=" + oldDn
		  + ", new-dn=" + newDn
		  + ", delete-old=" + deleteOld);

      // make connection and initialize trace
      conn = makeConnection(spaces);
      // resp is replaced only when a step throws LDAPException, and eval returns right after any
      // failed check, so an old failure is never checked again.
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
	// A bind happens only when both user and passwd are non-empty; otherwise the connection is
	// used without a bind.
	if (passwd != null && passwd.length() > 0) {
	  // user/passwd present
	  // simple bind with credentials

	  // perform simple bind with credentials
	  try {
	    conn.bind(user, passwd);
	  } catch (LDAPException ex) {
	    resp = new Response(ex);
	  }
	  if (!handleResponse(resp, spaces, newDoc, current, "bind", conn, true)) {
	    return false;
	  }
	}
      }

      try {
	// The copy must finish before anything is deleted, so a failed copy returns here and leaves
	// the old subtree in place.
	copySubtree(conn, oldDn, newDn, null);
      } catch (LDAPException ex) {
	resp = new Response(ex);
      }
      if (!handleResponse(resp, spaces, newDoc, current, "copy", conn, true)) {
	return false;
      }

      if (deleteOld) {
	try {
	  // deleteSubtree removes the children first and the parent last, because an LDAP entry that
	  // still has children cannot be deleted.
	  deleteSubtree(conn, oldDn);
	} catch (LDAPException ex) {
	  resp = new Response(ex);
	}
	if (!handleResponse(resp, spaces, newDoc, current, "delete", conn, true)) {
	  return false;
	}
      }

      resp = disconnect(conn);
      // disconnect returns null when it succeeds, and handleResponse treats null as success, so
      // on-success runs here.
      return handleResponse(resp, spaces, newDoc, current, "close", conn);
    } catch (Exception ex) {
      XTL.log(ex, getTagName() + "[" + p + "]");
      // doExcept with conn disconnects first, so a connection opened before the failure is closed.
      return doExcept(ex.getClass().getName(), ex.getMessage(), spaces, newDoc, current, conn);
    }
  }

  /**
   * Copies oldDn to newDn and then each child recursively, parents before children, so each new
   * entry's parent already exists when it is added. On recursion the child entry from the
   * one-level search is passed in, so it is not read again.
   */
  protected void copySubtree(LDAPConnection conn, String oldDn, String newDn, LDAPEntry oldEntry) throws LDAPException {
    if (oldDn == null || oldDn.equals("") ||
	newDn == null || newDn.equals(""))
      throw new LDAPException("old-dn and new-dn are required", LDAPException.PARAM_ERROR);

    // read entry if not passed
    if (oldEntry == null) {
      // A base-scope search returns at most the entry itself; the loop keeps the last result.
      LDAPSearchResults results = conn.search(oldDn, LDAPConnection.SCOPE_BASE, "(objectclass=*)", null, false);
      while (results.hasMoreElements()) {
	oldEntry = results.next();
      }
    }

    // If no entry came back, nothing is added, but the children of oldDn are still searched.
    if (oldEntry != null) {
      LDAPAttributeSet newAttrSet = oldEntry.getAttributeSet();
      // remove old rdn value; other values of the naming attribute stay
      int eqPos = oldDn.indexOf('=');
      // An eqPos of 0 or -1 means there is no attribute name before '='; returning here also skips
      // all children.
      if (eqPos < 1) {
	XTL.log("LDAPRename.copySubtree: ERROR - no '=' in oldDn: " + oldDn);
	return;
      }
      String rdnAttrName = oldDn.substring(0, eqPos);
      LDAPAttribute rdnAttr = newAttrSet.getAttribute(rdnAttrName);
      if (rdnAttr != null) {
	// explodeDN with true gives RDN values without their types, so for "uid=jo,ou=People" the
	// value "jo" is removed from uid.
	rdnAttr.removeValue(LDAPDN.explodeDN(oldDn, true)[0]);
	if (rdnAttr.size() == 0)
	  newAttrSet.remove(rdnAttrName);
      }

      // remove other stuff
      newAttrSet.remove("createTimestamp");
      // Server-maintained operational attributes are dropped from the copied set before the add.
      newAttrSet.remove("modifyTimestamp");
      newAttrSet.remove("creatorsName");
      newAttrSet.remove("modifiersName");

      // create
      LDAPEntry newEntry = new LDAPEntry(newDn, newAttrSet);
      // The add throws LDAPException if newDn already exists, which ends the whole copy.
      conn.add(newEntry);
    }

    // Children are listed under the old DN, which still exists because deletion comes only after
    // the whole copy.
    LDAPSearchResults results = conn.search(oldDn, LDAPConnection.SCOPE_ONE, "(objectclass=*)", null, false);
    while (results.hasMoreElements()) {
      LDAPEntry childEntry = results.next();
      String childDn = childEntry.getDN();
      // replace leading old dn with new dn
      int commaPos = childDn.indexOf(',');
      if (commaPos == -1) {
	XTL.log("LDAPRename.copySubtree: ERROR - no ',' in malformed child dn: " + childDn);
	// A child DN without a comma also stops the copy of any remaining siblings, without throwing.
	return;
      }

      // Example: child "cn=a,ou=old,o=x" with newDn "ou=new,o=x" keeps "cn=a," and becomes
      // "cn=a,ou=new,o=x".
      String rdnAndComma = childDn.substring(0, commaPos+1);
      copySubtree(conn, childDn, rdnAndComma + newDn, childEntry);
    }
  }
}
