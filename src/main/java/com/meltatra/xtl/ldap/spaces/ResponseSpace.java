/*
 * The result of an LDAP operation as a space: "success" (true or false), "code" (the LDAP
 * result code, 0 on success), "message" (its own, else the code's text) and "text" (the whole response).
 * The SDK looks its code texts up through the system class loader alone, which does not see the
 * JAR inside a web application, so they are read here through this class's loader.
 */
package com.meltatra.xtl.ldap.spaces;

import com.meltatra.xtl.Listing;
import com.meltatra.xtl.Space;
import com.meltatra.xtl.Spaces;
import com.meltatra.xtl.ldap.Response;

import java.util.Properties;

public class ResponseSpace implements Space {
  protected Response response = null;

  public ResponseSpace(Response response) {
    this.response = response;
  }

  public Listing getListing(String name, Listing dflt) {
    return dflt;
  }

  public Listing getListing(String name, String prefix, Listing dflt) {
    return dflt;
  }

  public Object getValue(String name, Object dflt) {
    if ("success".equals(name))
      return String.valueOf(response.isSuccess());
    if ("code".equals(name))
      return response.getException() == null ? "0"
        : Integer.toString(response.getException().getLDAPResultCode());
    if ("message".equals(name))
      return response.getMessage() != null ? response.getMessage()
        : response.getException() == null ? dflt : errorText(response.getException().getLDAPResultCode());
    if ("text".equals(name))
      return response.toString();
    return dflt;
  }

  public String getStringValue(String name, String dflt, Spaces spaces) {
    Object obj = getValue(name, dflt);
    return obj == null ? null : obj.toString();
  }

  static String errorText(int code) {
    Properties texts = new Properties();
    try {
      texts.load(ResponseSpace.class.getClassLoader().getResourceAsStream("netscape/ldap/errors/ErrorCodes.props"));
    } catch (Exception ex) {
    }
    return texts.getProperty(Integer.toString(code));
  }

  // ignored
  public void setValue(String name, Object value) { }
}
