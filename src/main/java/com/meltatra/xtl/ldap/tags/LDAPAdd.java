/*
 * Sends an LDAP add for one entry whose attributes are gathered in an LDAPAttributeSet kept in a
 * space. eval reads the tag parameters and finds or creates the set under id and attrs. It then
 * evaluates the children, so nested ldap:attr tags can add to that same set before anything is
 * sent. When soc names a schema space and an object class, an objectclass attribute holding the
 * class ancestry is appended. It then connects, binds only when user and password are both given,
 * adds the entry and disconnects, handing each step's outcome to handleResponse, which can end the
 * sequence early.
 */
package com.meltatra.xtl.ldap.tags;

import com.meltatra.dom.Document;
import com.meltatra.xtl.Space;
import com.meltatra.xtl.Spaces;
import com.meltatra.xtl.Trace;
import com.meltatra.xtl.XTL;
import com.meltatra.xtl.ldap.Response;
import com.meltatra.xtl.ldap.spaces.SchemaSpace;

import java.util.Arrays;

import netscape.ldap.LDAPAttribute;
import netscape.ldap.LDAPAttributeSet;
import netscape.ldap.LDAPConnection;
import netscape.ldap.LDAPEntry;
import netscape.ldap.LDAPException;

import org.w3c.dom.Element;

/**
 *    This element performs an LDAP 'ADD' operation:
 *<PRE>
 *      &lt;ldap:add host="[LDAP host name. default is 'ldap-host.default' app prop,
 *                        else localhost.]"
 *                  port="[LDAP server port number as string.default is 'ldap-port.default'
 *                        app property else 389.]
 *                  dn="[dn of the entry to add.]"
 *                  user="[LDAP user name, if required for authorization.  if empty,
 *                          no bind is performed.]"
 *                  passwd="[LDAP password (cleartext), if required for authorization]"
 *                  id="[id (space) for storing the set of attributes that will be
 *                       used in the ADD operation. default is 'local']"
 *                  attrs="[attribute for storing the set of attributes that
 *                          will be used in the ADD operaton.  default is private
 *                          attribute '##[attribute-set]##']"
 *                  soc="[automatically adds the objectclass attribute to the operation.
 *                        value is of the form 'SCHEMAx.yyy' where 'SCHEMAx' is a schema
 *                        space and 'yyy' is a defined objectClass. Object classes defined
 *                        by the schema space that
 *                        are in the inheritance ancestry of 'yyy' are added.]]"
 *      &gt; &lt;ldap:attr [attr="[explicit attribute description, overridding the content
 *                              value.]"]
 *              [from-name="[attribute name value that is used to specify value, when the
 *                           attribute value is to be obtained as binary.  compare to the
 *                           'name' value of an &lt;ldap:get&gt; tag.]"]
 *              [from-id="[id (space) value that is used to specify value, when the
 *                         attribute value is to be obtained as binary.  compare to the
 *                         'id' value of an &lt;ldap:get&gt; tag.]"]
 *              [mode="[text|binary.  default is text.  Text mode provides the ability to
 *                      add multiple values to the attribute description.  Binary mode
 *                      gets a binary value from the specified space and adds it as a
 *                      single value.]"]
 *           template that evaluates to 'name of the attribute type to
 *           modify', then subsequent children elements provide value or values:
 *        &gt; (template)--[if no attribute description value is provided as an attribute
 *                          of the enclosing element, this child element, after template
 *                          evaluation, is takem as the attribute description to modify.]
 *                      .
 *                      .
 *                      .
 *                      [child elements are evaluated, to provided attribute value or
 *                       values for the change.]
 *      &lt;/ldap:attr&gt;
 *      .
 *      .
 *      .
 *  &lt;/ldap:add&gt;
 * 
 *</PRE>
 * An example of the tag and 'setup' usage is:
 *<PRE>
 *        &lt;!-- add the first attribute to the attribute set --&gt;
 *        &lt;ldap:attr attr="objectclass" attrs="##[attribute-set]##"&gt;
 *            &lt;xsl:text&gt;top&lt;/xsl:text&gt;
 *        &lt;/ldap:attr&gt;
 *        &lt;ldap:attr attr="objectclass" attrs="##[attribute-set]##"&gt;
 *            &lt;xsl:text&gt;person&lt;/xsl:text&gt;
 *        &lt;/ldap:attr&gt;
 *        &lt;ldap:attr attr="objectclass" attrs="##[attribute-set]##"&gt;
 *            &lt;xsl:text&gt;organizationalPerson&lt;/xsl:text&gt;
 *        &lt;/ldap:attr&gt;
 *        &lt;ldap:attr attr="objectclass" attrs="##[attribute-set]##"&gt;
 *            &lt;xsl:text&gt;inetOrgPerson&lt;/xsl:text&gt;
 *        &lt;/ldap:attr&gt;
 * 
 *        &lt;!-- add the second attribute to the attribute set --&gt;
 *        &lt;ldap:attr attr="cn" attrs="##[attribute-set]##"&gt;
 *           &lt;xsl:value-of select="$greet-name" /&gt;
 *           &lt;xsl:text&gt; &lt;/xsl:text&gt;
 *           &lt;xsl:value-of select="$family-name" /&gt;
 *        &lt;/ldap:attr&gt;
 * 
 *        &lt;!-- add the third attribute to the attribute set --&gt;
 *        &lt;ldap:attr attr="mail" attrs="##[attribute-set]##"&gt;
 *           &lt;xsl:value-of select="$email-address" /&gt;
 *        &lt;/ldap:attr&gt;
 * 
 *        &lt;ldap:add host="localhost" port="389" dn="cn=John Doe,ou=people,o=example"
 *              id="local" attrs="##[attribute-set]##" /&gt;
 *</PRE>
 */
public class LDAPAdd extends LDAPOperation {
  /**
   * Evaluates LDAP add operation tag
   */
  public boolean eval(Spaces spaces, Document newDoc, Element current) {
    // Set before the try so the catch block can still clear a stored set when reading the
    // parameters fails before attrs and id are read; in that case the default key is cleared.
    String attrsName = "##[attribute-set]##";
    String spaceId = "local";
    // Used only in trace and log text; a null current element shows as 'null'.
    String elementName = (current != null) ? current.getNodeName() : "null";    
    LDAPConnection conn = null;
    try {
      String host = this.getNamedParam("host", spaces, "localhost", "ldap-host.default");
      String portStr = this.getNamedParam("port", spaces, "389", "ldap-port.default");
      // Fallback port: a value such as 'abc' makes parseInt throw, the empty catch swallows it,
      // and 389 stays in place.
      int port = 389;
      try {
        port = Integer.parseInt(portStr);
      } catch (Exception ex) {} // just continue
      // Empty defaults for user and passwd mean no bind happens unless both are supplied.
      String user = this.getNamedParam("user", spaces, "");
      String passwd = this.getNamedParam("passwd", spaces, "");
      String dn = this.getNamedParam("dn", spaces, "");
      attrsName = this.getNamedParam("attrs", spaces, "##[attribute-set]##");
      // Null by default, so the objectclass step below is skipped unless soc is given.
      String soc = this.getNamedParam("soc", spaces, null); // schema object class
      spaceId = this.getNamedParam("id", spaces, "local");
      // The set is shared through the space: ldap:attr tags evaluated earlier, or as children,
      // write to the same id and key, so the value found here may already hold attributes. A
      // stored value of another type fails this cast and ends in the outer catch.
      LDAPAttributeSet attrs = (LDAPAttributeSet)spaces.getValue(spaceId, attrsName, null); // attribute-set for LDAP entry represented by the content
      if (attrs == null) { // need to create one
        attrs = new LDAPAttributeSet();
        // Stored before the children run, so nested ldap:attr tags that use the same id and attrs
        // find this set instead of creating their own.
        spaces.setValue(spaceId, attrsName, attrs);
      }
      // The password is never written to the trace; a non-empty one shows as four asterisks.
      if (XTL.isTracing)
        XTL.trace(Trace.EVAL, getTagName()+ "[" + elementName + "] attrs=" + attrsName + ", host=" + host +", port=" + port + ", user=" + user + ", passwd=" + (passwd != null && passwd.length() > 0 ? "****" : "") + ", dn=" + dn +", soc=" +soc); 
      // evaluate children elements. side effect is to update
      // the attribute set named by attrsName
      stepChildren(spaces, newDoc, current);
      // evaluate the schema object class
      if (soc != null) {
        // Splits at the first dot: 'SCHEMA1.inetOrgPerson' gives schema space 'SCHEMA1' and class
        // 'inetOrgPerson'. With no dot an error is logged and the add still goes ahead without the
        // objectclass attribute.
        int i = soc.indexOf('.');
        if (i == -1) {
          XTL.log(getTagName()+ "[" + elementName + "]: ERROR - form of 'soc' attribute value is:  'SCHEMAX.OBJECTCLASSY', where 'SCHEMAX' is a schema space, containing the ob 'OBJECTCLASSY'"); 
        } // end if
        else {
          String schemaName = soc.substring(0, i);
          Space space = spaces.getSpace(schemaName);
          String ocName = soc.substring(i+1);
          if (XTL.isTracing)
            XTL.trace(Trace.EVAL, getTagName()+ "[" + elementName + "] soc processing: schemaName=" +schemaName+", space=" +space);
          // All three checks must pass: the space exists, it is a SchemaSpace, and the class name
          // after the dot is non-empty. For example, 'SCHEMA1.' yields an empty class name and
          // falls through to the error log below.
          if (space != null && (space instanceof SchemaSpace) && !ocName.equals("")) {
            // The ancestry comes from the schema space; each name in the returned array becomes
            // one value of a new objectclass attribute.
            String[] ancs = ((SchemaSpace)space).getAncestors(ocName); // ancestry of the object class
            if (XTL.isTracing)
              XTL.trace(Trace.EVAL, getTagName()+ "[" + elementName + "] soc: ocName=" +ocName+", ancs=" +Arrays.asList(ancs)); 
            // add the objectclass attribute, valued with the ancestry, to the attribute set
            LDAPAttribute attr = new LDAPAttribute("objectclass");
            for (i=0; i<ancs.length; i++) {
              String anc = ancs[i];
              attr.addValue(anc);
            } // end for
            // Added after the children have run, so this attribute joins whatever the children
            // already put into the set.
            attrs.add(attr);
          } // end if -- space found and it is a schema space
          else {
            // Only logged; the add continues with whatever attributes the set already holds.
            XTL.log(getTagName()+ "[" + elementName + "]: ERROR - form of 'soc' attribute value is:  'SCHEMAX.OBJECTCLASSY', where 'SCHEMAX' is a schema space, containing the object class 'OBJECTCLASSY'"); 
          } // end else -- ob class spec not recognized

        } // end else -- form of soc spec correct
      } // end if -- object class specified
      // make connection
      conn = this.makeConnection(spaces);
      // Starts as a Response with no exception. resp is replaced only when an LDAPException is
      // caught, and handleResponse then decides whether to go on.
      Response resp = new Response(null);
      try {
        // connect
        conn.connect(host, port);
      } catch (LDAPException lex) {
        resp = new Response(lex);
      } catch (Exception ex) {
        // Any non-LDAP exception while connecting ends the tag at once through doExcept, with the
        // connection passed along.
        return this.doExcept(ex.getClass().getName(), "connect failure", spaces, newDoc, current, conn);
      }
      // A false result from handleResponse stops here, before bind or add is tried.
      if (!handleResponse(resp, spaces, newDoc, current, "connect", conn, true))
        return false;
      // bind, if user and password are specified
      if (user != null && user.length() > 0 &&
          passwd != null && passwd.length() > 0) {
        try {
          // Reached only when user and password are both non-empty; otherwise the add is sent on
          // the connection without a bind.
          conn.bind(user, passwd);
        } catch (LDAPException ex) {
          resp = new Response(ex);
        }
        if (!handleResponse(resp, spaces, newDoc, current, "bind", conn, true))
          return false;
      } // end if -- user is specified
      // add operation
      try {
        // The entry is built from dn and the shared attribute set, so it carries everything the
        // attr children and the soc step added.
        conn.add(new LDAPEntry(dn, attrs)); // do the LDAP add
      } catch (LDAPException ex) {
        resp = new Response(ex);
      }
      if (!handleResponse(resp, spaces, newDoc, current, "add", conn, true))
        return false;
      // disconnect
      resp = this.disconnect(conn);
      // wipe out the private attribute holding the attribute set
      spaces.setValue(spaceId, attrsName, null); 
      // Reached only after the add step is accepted. The value under attrsName in the id's space
      // has just been cleared, so a later tag reading that key there finds nothing and
      // creates a new set. The close step's outcome becomes the tag's result.
      return handleResponse(resp, spaces, newDoc, current, "close", conn);
    } catch (Exception ex) {
      // Any exception escaping the steps above, including a failed cast, is logged here before the
      // id's value is cleared.
      XTL.log(ex, getTagName()+ "[" + elementName + "]");
      // wipe out the private attribute holding the attribute set
      spaces.setValue(spaceId, attrsName, null); 
      // doExcept receives the exception class name and message, plus the connection, which may
      // still be null if the failure came before makeConnection.
      return this.doExcept(ex.getClass().getName(), ex.getMessage(), spaces, newDoc, current, conn);
    }
  }
}
