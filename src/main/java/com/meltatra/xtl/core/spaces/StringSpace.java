/*
 * Keeps an ordered list of strings that can be read by zero-based index, counted, listed,
 * overwritten and extended. Entries live in an array, a pending Vector, or both. flatten() appends
 * the Vector to the array, and vectorize() moves the array in front of the Vector, so the order
 * survives either form. getValue, toVector and getListing flatten first, while insertValue
 * vectorizes first and adds only strings not already present. setValue checks indexes against the
 * array alone and appends anything outside it to the pending Vector.
 */
package com.meltatra.xtl.core.spaces;

import com.meltatra.xtl.ArraySpace;
import com.meltatra.xtl.Listing;
import com.meltatra.xtl.Spaces;
import com.meltatra.xtl.XTL;

import java.util.Enumeration;
import java.util.Vector;

/**
 * Array space implemented by an array of Strings
 */
public class StringSpace implements ArraySpace {

    /**
     * the strings of this space
     */
    protected String[] strings = null;

    /**
     * strings not yet merged into the array
     */
    protected Vector vstrs = null;

    public StringSpace(String[] strings) {
        this.strings = strings;
    }

    public StringSpace(Vector vstrs) {
        this.vstrs = vstrs;
    }

    public StringSpace(Enumeration enumeration) {
        vstrs = new Vector();
        while (enumeration.hasMoreElements())
            try {
                // A non-String element fails the cast after it has been taken from the
                // enumeration, so it is skipped and the loop goes on.
                vstrs.addElement((String) enumeration.nextElement());
            } catch (Exception ex) {
            }
    }

    protected void flatten() {
        if (vstrs != null) {
            if (strings == null)
                strings = new String[0];
            // Array entries come first, then pending ones in insertion order: {"a"} with pending
            // ["b","c"] becomes {"a","b","c"}.
            String[] tmp = new String[strings.length + vstrs.size()];
            int i = 0;
            for (; i < strings.length; i++)
                tmp[i] = strings[i];
            for (int j = 0; j < vstrs.size(); j++)
                tmp[i++] = (String) vstrs.elementAt(j);
            strings = tmp;
            vstrs = null;
        }
    }

    public Vector toVector() {
        flatten();
        // An empty space yields null rather than an empty Vector.
        if (strings.length == 0)
            return null;
        Vector v = new Vector(strings.length);
        for (int i = 0; i < strings.length; i++)
            v.addElement(strings[i]);
        return v;
    }

    public Listing getListing(String listingType, Listing defaultVal) {
        if (listingType == null) {
            flatten();
            // The listing is given this array itself, so in-range setValue writes made later show
            // through it.
            return new StringArrayListing(strings);
        }
        return defaultVal;
    }

    public Listing getListing(String listingType, String prefix,
            Listing defaultVal) {
        if (listingType == null) {
            flatten();
            return new StringArrayListing(strings, prefix);
        }
        return defaultVal;
    }

    public Object getValue(String valueType, Object defaultVal) {
        try {
            flatten();
            if (valueType.equals("space.item.count")
                    || valueType.equals("count")) {
                if (strings == null)
                    return Integer.toString(0);
                return Integer.toString(strings.length);
            }
            if (strings == null)
                return defaultVal;
            // Any other valueType is read as a zero-based index. With {"x","y"}, "1" gives "y",
            // while "2", "-1" or a non-number (the parse exception is caught) give defaultVal.
            int x = Integer.parseInt(valueType);
            if (x < 0 || x >= strings.length)
                return defaultVal;
            return strings[x];
        } catch (Exception ex) {
        }
        return defaultVal;
    }

    public String getStringValue(String valueType, String defaultVal,
            Spaces spaces) {
        return (String) getValue(valueType, defaultVal);
    }

    public void setValue(String name, Object value) {
        if (name == null || value == null)
            return;
        try {
            int x = Integer.parseInt(name);
            // There is no flatten here, so pending entries cannot be addressed by index. With
            // array {"a"} and pending ["b"], setValue("1", "z") appends "z" instead of replacing
            // "b".
            if (strings == null || x < 0 || x >= strings.length) {
                if (vstrs == null)
                    vstrs = new Vector();
                vstrs.addElement((String) value);
            } else
                strings[x] = (String) value;
        } catch (Exception ex) {
        }
    }

    protected void vectorize() {
        try {
            if (strings != null) {
                if (vstrs == null) {
                    vstrs = new Vector();
                    for (int i = 0; i < strings.length; i++)
                        vstrs.addElement(strings[i]);
                } else {
                    // Inserting at i keeps the array entries in order, ahead of the entries
                    // already pending.
                    for (int i = 0; i < strings.length; i++)
                        vstrs.insertElementAt(strings[i], i);
                }
            } else if (vstrs == null)
                vstrs = new Vector();
            strings = null;
        } catch (Exception ex) {
            XTL.log(ex, "VECTORIZE BLEW UP");
        }
    }

    public void insertValue(Object value) {
        if (value == null || !(value instanceof String))
            return;
        vectorize();
        for (int i = 0; i < vstrs.size(); i++)
            if (((String) vstrs.elementAt(i)).equals((String) value))
                return;
        vstrs.addElement(value);
    }
}
