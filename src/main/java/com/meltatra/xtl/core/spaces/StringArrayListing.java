/*
 * Walks an array of strings as a forward-only cursor: next() moves to the following entry, and
 * getValue reads either that entry or its zero-based position. The array can be given directly or
 * built from an Enumeration or a Vector, whose elements must all be Strings, and an optional
 * prefix filters what getValue returns. With a prefix set, getValue itself calls next() to skip
 * entries that do not start with it, so a read can move the cursor. getListing always hands back
 * the supplied default, and setValue does nothing.
 */
package com.meltatra.xtl.core.spaces;

import com.meltatra.xtl.Listing;
import com.meltatra.xtl.Spaces;

import java.util.Enumeration;
import java.util.Vector;

/**
 * Listing implemented by an array of Strings
 */
public class StringArrayListing implements Listing {

    /**
     * the listed strings
     */
    protected String[] base = null;

    /**
     * when set, only values starting with this prefix are returned
     */
    protected String prefix = null;

    /**
     * current element
     */
    protected int curName = 0;

    /**
     * value at current
     */
    protected String curValue = null;

    /**
     * Create a stringarray from a string array
     */
    public StringArrayListing(String[] base) {
        this.base = base;
    }

    /**
     * Create a stringarray from a string array and a prefix
     */
    public StringArrayListing(String[] base, String prefix) {
        this.base = base;
        this.prefix = prefix;
    }

    /**
     * Create a stringarray from an enumeration
     */
    public StringArrayListing(Enumeration base) {
        Vector v = new Vector();
        while (base.hasMoreElements())
            v.addElement(base.nextElement());
        // Delegates to the Vector constructor to build the String array; a non-String element
        // makes its cast throw out of this constructor.
        this.base = new StringArrayListing(v).base;
    }

    /**
     * Create a stringarray from an enumeration and a prefix
     */
    public StringArrayListing(Enumeration base, String prefix) {
        Vector v = new Vector();
        while (base.hasMoreElements())
            v.addElement(base.nextElement());
        this.base = new StringArrayListing(v).base;
        this.prefix = prefix;
    }

    /**
     * Create a stringarray from a vector
     */
    public StringArrayListing(Vector base) {
        String[] ar = new String[base.size()];
        for (int i = 0; i < base.size(); i++)
            ar[i] = (String) base.elementAt(i);
        this.base = ar;
    }

    /**
     * Create a stringarray from a vector and a prefix
     */
    public StringArrayListing(Vector base, String prefix) {
        String[] ar = new String[base.size()];
        for (int i = 0; i < base.size(); i++)
            ar[i] = (String) base.elementAt(i);
        this.base = ar;
        this.prefix = prefix;
    }

    public Listing getListing(String listingType, Listing defaultVal) {
        return defaultVal;
    }

    public Listing getListing(String listingType, String prefix,
            Listing defaultVal) {
        return defaultVal;
    }

    public Object getValue(String valueType, Object defaultVal) {
        if (curName > base.length)
            return defaultVal;
        try {
            // The position is curName - 1 because next() increments after reading: after the first
            // next() this returns "0", and before any next() it returns "-1".
            if (valueType.equals("list.item.name")
                    || valueType.equals("list.item.num"))
                return Integer.toString((curName - 1));
            if (prefix == null)
                return curValue;
            // Before the first next() curValue is null, so startsWith throws and the catch below
            // yields defaultVal.
            if (curValue.startsWith(prefix))
                return curValue;

            // Skips forward until an entry matches. For example, with {"a1","b1","a2"}, prefix "b"
            // and the cursor on "a1", this stops on "b1" with curName 2. Running off the end
            // leaves curValue null and returns defaultVal.
            boolean notDone;
            do {
                notDone = next();
                if (!notDone)
                    return defaultVal;
            } while (!curValue.startsWith(prefix));
            return curValue;
        } catch (Exception ex) {
        }
        return defaultVal;
    }

    public String getStringValue(String valueType, String defaultVal,
            Spaces spaces) {
        return (String) getValue(valueType, defaultVal);
    }

    public void setValue(String name, Object value) {
    }

    /**
     * Position to next value. Returns true if there are more values, false if
     * next value is past end of array.
     */
    public boolean next() {
        // At the end curValue is cleared, so later reads give null or the default rather than the
        // last entry.
        if (base == null || curName >= base.length) {
            curValue = null;
            return false;
        }
        curValue = base[curName];
        curName++;
        return true;
    }
}
