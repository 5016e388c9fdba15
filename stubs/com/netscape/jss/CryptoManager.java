/*
 * Stand-in for JSS's CryptoManager (no registry serves JSS): JSSE needs no NSS databases, so
 * initialize only records that it ran, and a second call raises AlreadyInitializedException.
 */
package com.netscape.jss;

import com.netscape.jss.crypto.AlreadyInitializedException;

public class CryptoManager {
    private static boolean initialized = false;

    public static synchronized void initialize(String secmodDB, String keyDB, String certDB)
        throws AlreadyInitializedException {
        if (initialized)
            throw new AlreadyInitializedException();
        initialized = true;
    }
}
