/*
 * Stand-in for JSS's exception (no registry serves JSS): CryptoManager.initialize ran before.
 */
package com.netscape.jss.crypto;

public class AlreadyInitializedException extends Exception {
}
