/*
 * Logging interface that also serves as an LDAP trace writer through write().
 */
package com.meltatra.xtl.utils;

import netscape.ldap.LDAPTraceWriter;

public interface Logger extends LDAPTraceWriter
{
    public void log(String msg);
    public void log(Exception ex, String msg);
    public void write(String msg);
}
