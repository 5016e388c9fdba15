package com.meltatra.xtl.ldap.tags;

import com.meltatra.dom.Document;
import com.meltatra.xtl.Spaces;
import com.meltatra.xtl.Trace;
import com.meltatra.xtl.XTL;
import com.meltatra.xtl.dom.XTLElement;
import com.meltatra.xtl.ldap.Response;
import com.meltatra.xtl.ldap.spaces.ResponseSpace;
import com.netscape.jss.CryptoManager;
import com.netscape.jss.crypto.AlreadyInitializedException;

import java.io.File;
import java.net.Socket;

import javax.servlet.http.HttpServletRequest;

import netscape.ldap.LDAPConnection;
import netscape.ldap.LDAPEntry;
import netscape.ldap.LDAPException;
import netscape.ldap.LDAPSearchResults;
import netscape.ldap.LDAPSocketFactory;
import netscape.ldap.factory.JSSSocketFactory;

import org.w3c.dom.Element;

public class LDAPOperation extends XTLElement {
  protected boolean handleResponse(Response response, Spaces spaces, Document newDoc, Element current, String opname) {
    return handleResponse(response, spaces, newDoc, current, opname, null, false);
  }

  protected boolean handleResponse(Response response, Spaces spaces, Document newDoc, Element current, String opname, LDAPConnection conn) {
    return handleResponse(response, spaces, newDoc, current, opname, conn, false);
  }

  // ignoreSuccess: on success return true at once without running on-success
  protected boolean handleResponse(Response response, Spaces spaces, Document newDoc, Element current, String opname, LDAPConnection conn, boolean ignoreSuccess) {
    String p = (current != null ? current.getNodeName() : "null");
    boolean result = false;

    try {
      String responseId = getNamedParam("response-id", spaces, null);
      String successTemplate = getNamedParam("on-success", spaces, null);
      String failureTemplate = getNamedParam("on-failure", spaces, null);

      if (XTL.isTracing)
	XTL.trace(Trace.EVAL_DETAIL, getTagName() + "[" + p + "].handleResponse() " + opname + " :conn, "
	                + " response-id='" + responseId
		  + "', ignoreSuccess=" + ignoreSuccess
		  + ", on-success='" + successTemplate
		  + "', on-failure='" + failureTemplate
		  + "' response='" + response + "'");

      // determine which template (if any) to perform
      Document template = null;
      if (response == null || response.isSuccess()) {
	if (ignoreSuccess)
	  return true;
	// no response or response says OK
	if (successTemplate != null) {
	  template = XTL.getTemplate(successTemplate, spaces);
	}
      } else {
	// response exists and says failure
	if (failureTemplate != null) {
	  template = XTL.getTemplate(failureTemplate, spaces);
	}
      }

      // response-id can be present for + or - template
      // if response exists and response-id exists add listing
      if (responseId != null && template != null && response != null) {
	spaces.addSpace(responseId, new ResponseSpace(response));
      }

      // handle template
      if (template != null) {
	// evaluate the template root in the current context
	com.meltatra.xtl.dom.Element templateRoot = (com.meltatra.xtl.dom.Element) 
	template.getDocumentElement();
	
	templateRoot.eval(spaces,newDoc,current);
      }

      result = (response == null ? true : response.isSuccess());
    } catch (Exception ex) {
      XTL.log(ex, getTagName() + "[" + p + "]");
      result = false;
    }

    // on error, disconnect
    if (!result) {
      XTL.log("%%%%%%%%%%%%%%%%%%%%%%% About to disconnect: "+conn+"");
      disconnect(conn);
      if (XTL.isTracing)
	XTL.trace(Trace.EVAL, getTagName() + "[" + p + "].handleResponse: FAILURE: connection disconnected !!");
    }
      
    return result;
  }

  /*
    For SSL secure Directory Server-Admin Server communications.
      If request header "admin.configds.secure" is "on"
      then, SSL connection is used.
    In this case the following headers must be defined:
       admin.serverroot=<full_server_root_dir>
       admin.adminroot=<full_admin_root_dir>
    The following must be defined in the session space:
     ADM-SERV-DSE=<dse_number>
      admin.serverroot must be defined w/ full pathname to server root.
      This directory must contain alias/<dse_number>-cert7.db" and 
      "alias/<dse_number>-key3.db".
       admin.adminroot must be defined w/ full pathname to admin root.
  */
  protected LDAPConnection makeConnection(Spaces spaces) {
    LDAPConnection conn = makeSecureConnection(spaces);
    if (conn == null) {
      conn = new LDAPConnection();
    }

    // check the trace level and set the log
    // so traces will appear in the right place
    try {
      if ((Trace.LDAP & XTL.getTraceLevels()) != 0) {
	conn.setProperty("com.netscape.ldap.trace", XTL.getLogger());
      }
    } catch (Exception ex) {
      XTL.log(ex, getTagName());
    }

    return conn;
  }

  protected void deleteSubtree(LDAPConnection conn, String dn) throws LDAPException {
    LDAPSearchResults results = conn.search(dn, LDAPConnection.SCOPE_ONE, "(objectclass=*)", null, false);
    while (results.hasMoreElements()) {
      LDAPEntry child = results.next();
      deleteSubtree(conn, child.getDN());
    }

    conn.delete(dn);
  }

  protected boolean doExcept(String exceptName, String exceptMsg, Spaces spaces, Document newDoc, Element current, LDAPConnection conn) {
    // forced disconnect on error
    disconnect(conn);

    return doExcept(exceptName, exceptMsg, spaces, newDoc, current);
  }

  protected Response disconnect(LDAPConnection conn) {
    if (conn != null && conn.isConnected()) {
      try {
	conn.disconnect();
      } catch (LDAPException lex) {
	return new Response(lex);
      } catch (Exception ex) {
	// ignore other failures
      }
    }

    return null;
  }

  protected LDAPConnection makeSecureConnection(Spaces spaces) {
    if (spaces == null) {
      XTL.log("LDAPOp.makeConnection: ERROR: no spaces");
      return null;
    }

    HttpServletRequest req = (HttpServletRequest) spaces.getValue("servlet.objects", "request");
    if (req == null) {
      XTL.log("LDAPOp.makeConnection: ERROR: no request object found");
      return null;
    }

    // if not secure then keep going
    if (!"on".equals(req.getHeader("admin.configds.secure"))) {
      return null;
    }

    // must add secure support
    final String sep = File.separator;
    String serverroot = req.getHeader("admin.serverroot");
    if (serverroot == null) {
      XTL.log("LDAPOp.makeConnection: ERROR: admin.serverroot not defined");
      return refusedConnection("admin.serverroot not defined");
    }

    String adminroot = req.getHeader("admin.adminroot");
    if (adminroot == null) {
      XTL.log("LDAPOp.makeConnection: ERROR: admin.adminroot not defined");
      return refusedConnection("admin.adminroot not defined");
    }

    String dbid = spaces.getStringValue("session", "ADM-SERV-DSE");
    if (dbid == null) {
      XTL.log("LDAPOp.makeConnection: ERROR: ADM-SERV-DSE not defined");
      return refusedConnection("ADM-SERV-DSE not defined");
    }

    String certDB = serverroot + sep
		    + "alias" + sep 
		    + dbid + "-cert7.db";
    String keyDB = serverroot + sep
		    + "alias" + sep 
		    + dbid + "-key3.db";
    String secmodDB = adminroot + sep
		    + "secmod.db";

    try {
      CryptoManager.initialize(secmodDB, keyDB, certDB);
    } catch (AlreadyInitializedException ex) {
    } catch(Exception ex) {
      XTL.log(ex, "LDAPOp.makeSecConn ERROR during CryptoManager.init");
      return refusedConnection("CryptoManager.init: " + ex);
    }
    LDAPConnection conn = new LDAPConnection();
    try {
      conn.setSocketFactory(new JSSSocketFactory());
    } catch(Exception ex) {
      XTL.log(ex, "LDAPOp.makeSecConn ERROR during assigning new socket factory");
      return refusedConnection("socket factory: " + ex);
    }

    return conn;
  }

  // a secure connection was asked for and can't be made: its connect fails instead of going plain
  protected LDAPConnection refusedConnection(final String why) {
    LDAPConnection conn = new LDAPConnection();
    conn.setSocketFactory(new LDAPSocketFactory() {
      public Socket makeSocket(String host, int port) throws LDAPException {
        throw new LDAPException("secure connection not made: " + why, LDAPException.CONNECT_ERROR);
      }
    });
    return conn;
  }

}
