/*
 * Stand-in for the LDAP SDK's JSS socket factory (JSS is served by no registry): opens the
 * SSL socket through JSSE, trusting the certificates in the file given to CryptoManager.
 */
package netscape.ldap.factory;

import java.io.FileInputStream;
import java.net.Socket;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.util.Iterator;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManagerFactory;
import com.netscape.jss.CryptoManager;
import netscape.ldap.LDAPException;
import netscape.ldap.LDAPSocketFactory;

/**
 * Rebuilds the trust store from the CryptoManager certificate file on every makeSocket call, and
 * passes no key managers, so no client certificate is offered.
 */
public class JSSSocketFactory implements LDAPSocketFactory {

    public Socket makeSocket(String host, int port) throws LDAPException {
        try {
            KeyStore trusted = KeyStore.getInstance(KeyStore.getDefaultType());
            trusted.load(null, null);
            FileInputStream in = new FileInputStream(CryptoManager.getCertDB());
            Iterator certs = CertificateFactory.getInstance("X.509").generateCertificates(in).iterator();
            in.close();
            for (int i = 0; certs.hasNext(); i++)
                trusted.setCertificateEntry("cert" + i, (Certificate)certs.next());
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            tmf.init(trusted);
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(null, tmf.getTrustManagers(), null);
            SSLSocket socket = (SSLSocket)context.getSocketFactory().createSocket(host, port);
            socket.startHandshake();
            return socket;
        } catch (Exception ex) {
            throw new LDAPException("SSL connection to " + host + ":" + port + " failed: " + ex,
                                    LDAPException.CONNECT_ERROR);
        }
    }
}
