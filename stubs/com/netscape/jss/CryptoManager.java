/*
 * Stand-in for JSS's CryptoManager (no registry serves JSS): JSSE reads no NSS databases, so
 * initialize only keeps the certificate file's path (certDB, PEM certificates here) for the
 * JSSSocketFactory stand-in to trust, and a second call raises AlreadyInitializedException.
 */
package com.netscape.jss;

import com.netscape.jss.crypto.AlreadyInitializedException;

public class CryptoManager {
    private static String certDB = null;

    public static synchronized void initialize(String secmodDB, String keyDB, String certDB)
        throws AlreadyInitializedException {
        if (CryptoManager.certDB != null)
            throw new AlreadyInitializedException();
        CryptoManager.certDB = certDB;
    }

    public static String getCertDB() {
        return certDB;
    }
}
