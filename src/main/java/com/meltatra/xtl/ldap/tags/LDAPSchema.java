/*
 * Loads a directory's schema into a space. eval requires an id, connects and optionally binds, and
 * reads the root DSE to find the DN of the subschema entry. It then reads that entry's schema
 * attributes into a netscape.ldap.LDAPSchema. On success, a SchemaSpace holding the schema and the
 * base parameter is registered under level and id, and then the connection is closed. On a fetch
 * failure, id is bound to NullListing.NULL and on-failure runs.
 */
package com.meltatra.xtl.ldap.tags;

import com.meltatra.dom.Document;
import com.meltatra.xtl.Spaces;
import com.meltatra.xtl.Trace;
import com.meltatra.xtl.XTL;
import com.meltatra.xtl.core.spaces.NullListing;
import com.meltatra.xtl.ldap.Response;
import com.meltatra.xtl.ldap.spaces.SchemaSpace;

import netscape.ldap.LDAPConnection;
import netscape.ldap.LDAPException;

import org.w3c.dom.Element;

public class LDAPSchema extends LDAPOperation {
  public boolean eval(Spaces spaces, Document newDoc, Element current) {
    String p = (current != null ? current.getNodeName() : "null");
    LDAPConnection conn = null;

    try {
      // level
      String level = getNamedParam("level", spaces, null);

      // get attribute id
      String id = getNamedParam("id", spaces, null);
      // No connection exists yet, so doExcept is called without one.
      if (id == null) {
	return doExcept(getTagName() + "[" + p + "] missingAttribute",
			"id is a required attribute", 
			spaces, newDoc, current);
      }

      // host to connect to
      String host = getNamedParam("host", spaces, "localhost", "ldap-host.default");

      // port to connect to
      String portStr = getNamedParam("port", spaces, "389", "ldap-port.default");
      // A port that fails to parse keeps 389.
      int port = 389;
      try {
	port = Integer.parseInt(portStr);
      } catch (Exception ex) {}

      // user dn for bind (optional)
      String user = getNamedParam("user", spaces, "");

      // password for user dn for bind (optional)
      String passwd = getNamedParam("passwd", spaces, "");

      // base plays no part in the reads below; it is only stored in the SchemaSpace.
      String dn = getNamedParam("base", spaces, "");

      // This root DSE attribute holds the DN of the entry that publishes the schema.
      String[] attrs = { "subschemasubentry"
		       };

      if (XTL.isTracing)
	XTL.trace(Trace.EVAL, getTagName() + "[" + p + "] '" + level + "[" + id + "]" + ", host=" + host
		  + ", port=" + port
		  + ", user=" + user
		  + ", passwd=" + (passwd != null && passwd.length() > 0 ? "********" : "")
		  + ", base=" + dn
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
	// A bind happens only when both user and passwd are non-empty.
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

      // This empty schema is replaced on success; on failure, handleResponse returns false before
      // it is used.
      netscape.ldap.LDAPSchema schema = new netscape.ldap.LDAPSchema();
      try {
	// fetchSchema reads the subschema entry with "*", which leaves out the operational schema
	// attributes of a server such as OpenLDAP, so they are named here.
	String subschema = (String) conn.read("", attrs).getAttribute(attrs[0]).getStringValues().nextElement();
	// Only the first subschemasubentry value is used, and the four schema attribute types are
	// requested by name from that entry.
	schema = new netscape.ldap.LDAPSchema(conn.read(subschema, new String[] { "objectclasses", "attributetypes", "matchingrules", "ldapsyntaxes" }));
      } catch (LDAPException ex) {
	resp = new Response(ex);
	// id is bound before handleResponse, so an on-failure template can still refer to it.
	spaces.addSpace(level, id, NullListing.NULL);
      }
      if (!handleResponse(resp, spaces, newDoc, current, "fetch schema", conn, true)) {
	return false;
      }

      // Registered only after the fetch check passed, replacing nothing on the failure path, which
      // has already returned.
      spaces.addSpace(level, id, new SchemaSpace(schema, dn));

      resp = disconnect(conn);
      // A null result from disconnect counts as success, so on-success runs here.
      return handleResponse(resp, spaces, newDoc, current, "close", conn);
    } catch (Exception ex) {
      XTL.log(ex, getTagName() + "[" + p + "]");
      // doExcept with conn disconnects first whenever the connection had been made.
      return doExcept(ex.getClass().getName(), ex.getMessage(), spaces, newDoc, current, conn);
    }
  }
}
