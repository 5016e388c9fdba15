/*
 * Sends one LDAP modify for an entry, using the list of LDAPModification objects kept in a space
 * as a Vector. eval finds or creates the Vector under id and mods, then evaluates the children so
 * nested ldap:mod tags can append to it. An empty list is reported through handleResponse without
 * connecting. Otherwise the list is copied into an array, and eval connects, binds when user and
 * password are both non-empty, modifies and disconnects, with handleResponse judging each step.
 */
package com.meltatra.xtl.ldap.tags;

import com.meltatra.dom.Document;
import com.meltatra.xtl.Spaces;
import com.meltatra.xtl.Trace;
import com.meltatra.xtl.XTL;
import com.meltatra.xtl.ldap.Response;

import java.util.Vector;

import netscape.ldap.LDAPConnection;
import netscape.ldap.LDAPException;
import netscape.ldap.LDAPModification;

import org.w3c.dom.Element;

/**
 * This element performs an LDAP 'MODIFY' operation:
 *<PRE>
 *      &lt;ldap:modify host="[LDAP host name. default is 'ldap-host.default' app prop,
 *                        else localhost.]"
 *                  port="[LDAP server port number as string.default is 'ldap-port.default'
 *                        app property else 389.]
 *                  dn="[dn of the entry to modify.]"
 *                  user="[LDAP user name, if required for authorization.  if empty,
 *                          no bind is performed.]"
 *                  passwd="[LDAP password (cleartext), if required for authorization]"
 *                  id="[id (space) for storing attribute
 *                       modifications that will be performed in an MODIFY operation.
 *                       default is 'local']"
 *                  mods="[attribute for storing the set of attribute modifications that
 *                          will be performed in an MODIFY operaton.  default is private
 *                          attribute '##[attribute-mods]##']"&gt;
 *      &gt; (set of attributes) --- this content are the set of attribute modifications
 *                                  which are to be performed on operation.
 *      &lt;/ldap:modify&gt;
 * 
 *</PRE>
 * An example of the tag and 'setup' usage is:
 *<PRE>
 *        &lt;!-- the follow modifications to the ldap entry, performing replace
 *             operations on attributes 'mail' and 'telephoneNumber'. --&gt;
 *        &lt;ldap:mod op="replace" mods="##[attribute-mods]##"&gt;
 *             &lt;!-- attribute 'mail' --&gt;
 *           &lt;xsl:text&gt;mail&lt;/xsl:text&gt;
 *           &lt;xsl:value-of select="$emailAddress" /&gt;
 *        &lt;/ldap:mod&gt;
 *        &lt;ldap:mod op="replace" mods="##[attribute-mods]##"&gt;
 *             &lt;!-- attribute 'telephoneNumber' --&gt;
 *           &lt;xsl:text&gt;telephoneNumber&lt;/xsl:text&gt;
 *           &lt;xsl:value-of select="$phoneNumber" /&gt;
 *        &lt;/ldap:mod&gt;
 * 
 *        &lt;ldap:modify host="localhost" port="389" dn="cn=John Doe,ou=people,o=example"
 *              id="local" mods="##[attribute-mods]##" /&gt;
 *</PRE>
 */
public class LDAPModify extends LDAPOperation {
  /**
   * Evaluates LDAP modification operation tag
   */  
  public boolean eval(Spaces spaces, Document newDoc, Element current) {
    // Set before the try so the catch can clear the stored list even when reading the parameters
    // fails; the default id's list is then cleared.
    String modsName = "##[attribute-mods]##";
    String spaceId = "local";
    String elementName = (current != null) ? current.getNodeName() : "null";    
    LDAPConnection conn = null;
    try {
      String host = this.getNamedParam("host", spaces, "localhost", "ldap-host.default");
      String portStr = this.getNamedParam("port", spaces, "389", "ldap-port.default");
      int port = 389;
      try {
        port = Integer.parseInt(portStr);
      } catch (Exception ex) {} // just continue
      String user = this.getNamedParam("user", spaces, "");
      String passwd = this.getNamedParam("passwd", spaces, "");
      String dn = this.getNamedParam("dn", spaces, "");
      modsName = this.getNamedParam("mods", spaces, "##[attribute-mods]##");
      spaceId = this.getNamedParam("id", spaces, "local");
      // Modifications may already be present from ldap:mod tags that ran before this one. A stored
      // value of another type fails the cast and reaches the catch.
      Vector mods = (Vector)spaces.getValue(spaceId, modsName, null);
      if (mods == null) { // need to create one
        mods = new Vector();
        // Stored before the children run, so nested ldap:mod tags with the same id and mods append
        // to this Vector.
        spaces.setValue(spaceId, modsName, mods);
      }
      if (XTL.isTracing)
        XTL.trace(Trace.EVAL, getTagName()+ "[" + elementName + "] mods=" + modsName+ ", host=" + host +", port=" + port + ", user=" + user + ", passwd=" + (passwd != null && passwd.length() > 0 ? "****" : "") +", dn=" + dn); 
      // evaluate children elements. side effect is to update
      // the 'attribute modification set' named by modsName
      this.stepChildren(spaces, newDoc, current);
      // An empty set of modifications may be an error; the app decides.
      // report it and return
      if (mods.size() == 0) {
        // Passes no Response and no connection, and no connection is opened. Whatever
        // handleResponse returns for 'zero-mods' is the tag's result.
        return handleResponse(null, spaces, newDoc, current, "zero-mods");
      }
      // convert the vector of the modifications to array format, as used by the LDAP SDK
      LDAPModification modsa[] = new LDAPModification[mods.size()];
      // Each element is cast back to LDAPModification; an element of another type throws here,
      // before any connection is made.
      for (int i=0; i<modsa.length; i++) {
        modsa[i] = (LDAPModification)mods.elementAt(i);
      }
      // make connection
      conn = this.makeConnection(spaces);
      // Starts with no exception; resp is replaced only when an LDAPException is caught.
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
          // Skipped when either credential is empty, so the modify is then sent without a bind.
          conn.bind(user, passwd);
        } catch (LDAPException ex) {
          resp = new Response(ex);
        }
        if (!handleResponse(resp, spaces, newDoc, current, "bind", conn, true))
          return false;
      } // end if -- user is specified
      // modify operation
      try {
        // All modifications go in one modify request, in the order they were appended.
        conn.modify(dn, modsa); // do the LDAP modify
      } catch (LDAPException ex) {
        resp = new Response(ex);
      }
      if (!handleResponse(resp, spaces, newDoc, current, "modify", conn, true))
        return false;
      // disconnect
      resp = this.disconnect(conn);
      // wipe out the private attribute holding set of attribute modifications
      spaces.setValue(spaceId, modsName, null); 
      return handleResponse(resp, spaces, newDoc, current, "close", conn);
    } catch (Exception ex) {
      XTL.log(ex, getTagName()+ "[" + elementName + "]");
      // wipe out the private attribute holding set of attribute modifications
      spaces.setValue(spaceId, modsName, null); 
      // The connection passed on may still be null when the failure came before makeConnection.
      return this.doExcept(ex.getClass().getName(), ex.getMessage(), spaces, newDoc, current, conn);
    }
  }
}
