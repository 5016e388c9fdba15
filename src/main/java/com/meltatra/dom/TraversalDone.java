/*
 * Checked exception with no fields or behaviour of its own.
 */
package com.meltatra.dom;

public class TraversalDone extends Exception {
}
