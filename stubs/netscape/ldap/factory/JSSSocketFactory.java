/*
 * Stand-in for the LDAP SDK's JSS socket factory (JSS is served by no registry): opens the
 * SSL socket through JSSE, with the JVM's trust store (javax.net.ssl.trustStore) deciding
 * which server certificates are trusted.
 */
package netscape.ldap.factory;

import java.net.Socket;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import netscape.ldap.LDAPException;
import netscape.ldap.LDAPSocketFactory;

public class JSSSocketFactory implements LDAPSocketFactory {

    public Socket makeSocket(String host, int port) throws LDAPException {
        try {
            SSLSocket socket = (SSLSocket)SSLSocketFactory.getDefault().createSocket(host, port);
            socket.startHandshake();
            return socket;
        } catch (Exception ex) {
            throw new LDAPException("SSL connection to " + host + ":" + port + " failed: " + ex,
                                    LDAPException.CONNECT_ERROR);
        }
    }
}
