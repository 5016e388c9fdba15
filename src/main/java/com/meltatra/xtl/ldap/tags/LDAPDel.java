/*
 * Deletes an LDAP entry or, with scope 'subtree', the entry and everything below it. eval reads
 * the host, port, credentials, dn and scope, then connects. It binds only when user and password
 * are both non-empty, then performs the delete and disconnects. Each step's outcome goes to
 * handleResponse, which can end the sequence early.
 */
package com.meltatra.xtl.ldap.tags;

import com.meltatra.dom.Document;
import com.meltatra.xtl.Spaces;
import com.meltatra.xtl.Trace;
import com.meltatra.xtl.XTL;
import com.meltatra.xtl.ldap.Response;

import netscape.ldap.LDAPConnection;
import netscape.ldap.LDAPException;

import org.w3c.dom.Element;

/**
 * This element performs an LDAP 'DELETE' operation.  the scope can be 'base' or
 * 'subtree', only one entry or that entry and all the children are deleted, respectively.
 *<PRE>
 *      &lt;ldap:del host="[LDAP host name. default is 'ldap-host.default' app prop,
 *                        else localhost.]"
 *                  port="[LDAP server port number as string.default is 'ldap-port.default'
 *                        app property else 389.]
 *                  dn="[dn of the entry to delete.]"
 *                  user="[LDAP user name, if required for authorization.  if empty,
 *                          no bind is performed.]"
 *                  passwd="[LDAP password (cleartext), if required for authorization]"
 *                  scope="[base|subtree, optional. default is base.]"
 *       /&gt;
 *</PRE>
 */
public class LDAPDel extends LDAPOperation {
  /**
   * Evaluates LDAP del operation tag
   */
  public boolean eval(Spaces spaces, Document newDoc, Element current) {
    String elementName = (current != null) ? current.getNodeName() : "null";    
    LDAPConnection conn = null;
    try {
      String host = this.getNamedParam("host", spaces, "localhost", "ldap-host.default");
      String portStr = this.getNamedParam("port", spaces, "389", "ldap-port.default");
      // A port that does not parse as an integer leaves 389 in place.
      int port = 389;
      try {
        port = Integer.parseInt(portStr);
      } catch (Exception ex) {} // just continue
      String user = this.getNamedParam("user", spaces, "");
      String passwd = this.getNamedParam("passwd", spaces, "");
      String dn = this.getNamedParam("dn", spaces, "");
      String scope = this.getNamedParam("scope", spaces, "base");
      // The password is shown only as asterisks in the trace.
      if (XTL.isTracing)
        XTL.trace(Trace.EVAL, getTagName()+ "[" + elementName +"] " + "host=" +host +", port=" + port + ", user=" + user + ", passwd=" + (passwd != null && passwd.length() > 0 ? "****" : "") +", dn=" + dn + ", scope=" +scope);
      // make connection
      conn = this.makeConnection(spaces);
      // Starts with no exception; resp changes only when an LDAPException is caught.
      Response resp = new Response(null);
      try {
        // connect
        conn.connect(host, port);
      } catch (LDAPException lex) {
        resp = new Response(lex);
      } catch (Exception ex) {
        // Non-LDAP failures while connecting end the tag at once through doExcept.
        return this.doExcept(ex.getClass().getName(), "connect failure", spaces, newDoc, current, conn);
      }
      if (!handleResponse(resp, spaces, newDoc, current, "connect", conn, true))
        return false;
      // bind, if user and password are specified
      if (user != null && user.length() > 0 &&
          passwd != null && passwd.length() > 0) {
        try {
          // Skipped when either credential is empty, so the delete is then sent without a bind.
          conn.bind(user, passwd);
        } catch (LDAPException ex) {
          resp = new Response(ex);
        }
        if (!handleResponse(resp, spaces, newDoc, current, "bind", conn, true))
          return false;
      } // end if -- user is specified
      // delete operation
      try {
        // Only the exact value 'subtree' walks the tree; 'base' and any other value delete the
        // single entry.
        if (scope.equals("subtree")) {
          // Delegates to deleteSubtree on the same open connection; an LDAPException from it
          // becomes a Response, just as for a plain delete.
          deleteSubtree(conn, dn);
        } // end if
        else {
          conn.delete(dn); // do the LDAP delete
        } // end else
      } catch (LDAPException ex) {
        resp = new Response(ex);
      }
      if (!handleResponse(resp, spaces, newDoc, current, "delete", conn, true))
        return false;
      // disconnect
      resp = this.disconnect(conn);
      // The close step's outcome becomes the tag's result.
      return handleResponse(resp, spaces, newDoc, current, "close", conn);
    } catch (Exception ex) {
      XTL.log(ex, getTagName()+ "[" + elementName + "]");
      return this.doExcept(ex.getClass().getName(), ex.getMessage(), spaces, newDoc, current, conn);
    }
  }
}
