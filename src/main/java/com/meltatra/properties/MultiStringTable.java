/*
 * Keeps a table of string keys, each mapped to a single String or to a Vector of values, and also
 * remembers the order in which keys arrived. A key's value starts as a plain String, and add turns
 * it into a Vector when a second value arrives, so the readers check the stored type. keysInOrder
 * holds each key once, in first-insert order, and put and the remove methods keep it in step with
 * values, while clear empties a key but keeps its place.
 */
package com.meltatra.properties;

import java.io.Serializable;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class MultiStringTable implements Cloneable, Serializable {

    /**
     * Key to either a String or a Vector; put also accepts a caller-supplied Vector whose elements
     * are not checked.
     */
    Hashtable values = new Hashtable();
    Vector keysInOrder = new Vector();

    /**
     * Hashtable and Vector clones are shallow, so Vector values are shared: adding to or removing
     * from a multi-valued key in one table shows in the other.
     */
    public Object clone() {
        MultiStringTable clone = new MultiStringTable();
        clone.values = (Hashtable) values.clone();
        clone.keysInOrder = (Vector) keysInOrder.clone();
        return clone;
    }

    public void put(String key, Object value) {
        if ((key == null) || (value == null))
            return;
        // Values of any other type, as well as null keys or values, are dropped without notice.
        if (! (value instanceof String || value instanceof Vector))
            return;
        values.put(key, value);
        if (! keysInOrder.contains(key))
            keysInOrder.addElement(key);
    }

    /**
     * Promotes a single value to a Vector on the second add: add("k","a") stores "a", add("k","b")
     * stores [a, b], and add("k","c") appends in place to give [a, b, c].
     */
    public void add(String key, String value) {
        if ((key == null) || (value == null))
            return;
        Object previous = values.get(key);
        if (previous == null) {
            put(key, value);
        } else if (previous instanceof Vector) {
            ((Vector)previous).addElement(value);
        } else {
            Vector v = new Vector(2);
            v.addElement(previous);
            v.addElement(value);
            values.put(key, v);
        }
    }

    /**
     * Unlike getAll, this returns a lone String as it is rather than wrapped in an Enumeration, so
     * callers must test the result type.
     */
    protected Object get(String key) {
        if (key == null)
            return null;
        Object value = values.get(key);
        if (value == null)
            return null;
        // Multi-valued keys come back as an Enumeration, single values as is.
        if (value instanceof Vector)
            return ((Vector)value).elements();
        return value;
    }

    public Object getRaw(String key) {
        if (key == null)
            return null;
        Object value = values.get(key);
        if(value == null)
            return null;
        return value;
    }

    public String getOne(String key) {
        if (key == null)
            return null;
        Object value = values.get(key);
        if (value == null)
            return null;
        // We simply return the first entry
        if (value instanceof String)
            return (String)value;
        // For a Vector value this returns its first element, e.g. "a" for [a, b, c].
        return (String)((Vector)value).firstElement();
    }

    public Enumeration getAll(String key) {
        if (key == null)
            return null;
        Object value = values.get(key);
        if (value == null)
            return null;
        if (value instanceof String) { // we fake up a Vector
            Vector ans = new Vector();
            ans.addElement(value);
            return ans.elements();
        }
        return ((Vector)value).elements();
    }

    public int numberOfValues(String key) {
        if (key == null)
            return 0;
        Object value = values.get(key);
        if (value == null)
            return 0;
        if (value instanceof String)
            return 1;
        return ((Vector)value).size();
    }

    /**
     * True if key present and one of its values is 'value'.
     */
    public boolean present(String key, String value) {
        if ((key == null) || (value == null))
            return false;
        Object v = values.get(key);
        if (v == null)
            return false;
        if (v instanceof String)
            return ((String)v).equals(value);
        return ((Vector)v).contains(value);
    }

    public void remove(String key) {
        if (key == null)
            return;
        values.remove(key);
        keysInOrder.removeElement(key);
    }

    /**
     * If 'val' is the only values of 'key', removes 'key' too.
     */
    public void remove(String key, String val) {
        if ((key == null) || (val == null))
            return;
        Object v = values.get(key);
        if (v == null)
            return;
        // A single-value key is removed entirely only when the value matches; a Vector key goes
        // too once its Vector is empty.
        if ((v instanceof String) && ((String)v).equals(val)) {
            values.remove(key);
            keysInOrder.removeElement(key);
        } else if (v instanceof Vector) {
            ((Vector)v).removeElement(val);
            if (((Vector)v).size() == 0) {
                values.remove(key);
                keysInOrder.removeElement(key);
            }
        }
    }

    /**
     * Removes the values in Vector 'vals' from key's values.
     * If 'vals' is the only values of 'key', removes 'key' too.
     */
    public void remove(String key, Vector vals) {
        if ((key == null) || (vals == null))
            return;
        Object v = values.get(key);
        if (v == null)
            return;
        if ((v instanceof String) && vals.contains(v)) {
            values.remove(key);
            keysInOrder.removeElement(key);
        } else if (v instanceof Vector) {
            // Each listed value removes one occurrence; with values [a, b] and vals [a, b] the
            // Vector empties, and the key leaves both the table and the order.
            for (Enumeration e=vals.elements(); e.hasMoreElements(); )
                ((Vector)v).removeElement(e.nextElement());
            // We do want to remove key if it had an empty set of values.
            if (((Vector)v).size() == 0) {
                values.remove(key);
                keysInOrder.removeElement(key);
            }
        }
    }

    // Drops the key's values but keeps its place in the key order.
    public void clear(String key) {
        if (key == null)
            return;
        // keysInOrder is left untouched, so keys() can still yield this key while getOne returns
        // null for it.
        values.remove(key);
    }

    // Keys in arrival order
    public Enumeration keys() {
        return keysInOrder.elements();
    }

    /**
     * Counts keys that hold values; after clear this can be smaller than the number of keys that
     * keys() yields.
     */
    public int size() {
        return values.size();
    }

    public String toString() {
        return "[" + keysInOrder + "]\n" + values.toString();
    }
}
