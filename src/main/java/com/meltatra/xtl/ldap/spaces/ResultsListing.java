/*
 * Iterates the results of an LDAP search a page at a time. The listing stays registered under its
 * id between pages, so a later search tag with "resume" set to that id goes on where the last page
 * ended. The connection is kept open until the results are exhausted.
 */
package com.meltatra.xtl.ldap.spaces;

import netscape.ldap.LDAPConnection;
import netscape.ldap.LDAPSearchResults;

/**
 * Implements Listing over LDAP search results, pageSize entries per pass
 * (0 for all of them). The current entry is answered as in EntryListing.
 *
 * @see com.meltatra.xtl.ldap.spaces.EntryListing
 */

public class ResultsListing extends EntryListing {
  public String id = null;

  LDAPConnection conn = null;

  int pageSize = 0;

  /** Entries given in the current page. */
  int inPage = 0;

  boolean done = false;

  public ResultsListing(LDAPSearchResults results, int pageSize, LDAPConnection conn, String id) {
    super(null);
    this.rEnum = results;
    this.pageSize = pageSize;
    this.conn = conn;
    this.id = id;
  }

  /**
   * True once every entry has been given; the connection is closed then.
   */
  public boolean finished() {
    return done;
  }

  public boolean next() {
    if (pageSize > 0 && inPage >= pageSize) {
      // end of page: the next pass starts a new page
      inPage = 0;
      curValue = null;
      curName = null;
      if (rEnum.hasMoreElements()) {
        return false;
      }
    }
    if (done || !super.next()) {
      done = true;
      try {
        if (conn != null && conn.isConnected()) {
          conn.disconnect();
        }
      } catch (Exception ex) {
      }
      return false;
    }
    ++inPage;
    return true;
  }
}
