/*
 * Carries the outcome of an LDAP operation. A null exception means success and any exception means
 * failure, with an optional message alongside. Callers test the outcome with isSuccess and get
 * referral targets from getReferralURLs, which unpacks them from a referral exception.
 */
package com.meltatra.xtl.ldap;

import netscape.ldap.LDAPException;
import netscape.ldap.LDAPReferralException;
import netscape.ldap.LDAPUrl;

/**
 * Response object for LDAP operations. The response consists of an optional
 * string message and an LDAPException that can be null. If this exception is
 * null it signifies success else, failure. The exception can be one of the
 * LDAPException or LDAPReferralException subclasses. In the latter case, the
 * referral URLs are encapsulated in the exception itself.
 */

public class Response {
  protected LDAPException ex = null;

  protected String message = null;

  public Response() {
  }

  public Response(LDAPException ex) {
    this.ex = ex;
  }

  public Response(LDAPException ex, String message) {
    this.ex = ex;
    this.message = message;
  }

  public String toString() {
    // Starts from Object's default class-and-hash text, then appends the message in brackets and
    // the exception in double angle brackets, each only when non-null.
    String s = super.toString();
    if (message != null) {
      s += "[" + message + "]";
    }

    if (ex != null) {
      s += "<<" + ex + ">>";
    }

    return s;
  }

  public String getMessage() {
    return message;
  }

  public boolean isSuccess() {
    return (ex == null);
  }

  public LDAPException getException() {
    return ex;
  }

  public LDAPUrl[] getReferralURLs() {
    // Success and non-referral failures both give an empty array rather than null, so callers can
    // loop over the result without a null check.
    if (ex == null || !(ex instanceof LDAPReferralException)) {
      return new LDAPUrl[0];
    }
    return ((LDAPReferralException) ex).getURLs();
  }
}
