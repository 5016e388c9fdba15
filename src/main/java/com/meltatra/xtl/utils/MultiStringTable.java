/*
 * Multi-valued table that maps each key to either a single String or a Vector of values. A
 * separate list remembers keys in first-insertion order for keys(). A value starts as a String and
 * turns into a Vector when add() supplies a second value. The getters convert these two shapes
 * into a String, an Enumeration or a count, and the remove methods keep the order list in step
 * with the table.
 */
package com.meltatra.xtl.utils;

import com.meltatra.xtl.XTL;

import java.io.Serializable;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class MultiStringTable implements Cloneable, Serializable {
    /**
     * Each entry holds a String or a Vector; put() rejects any other type.
     */
    Hashtable values;
    /**
     * Keys in first-insertion order, each listed at most once.
     */
    Vector keysInOrder;

    public MultiStringTable() {
        values = new Hashtable();
        keysInOrder = new Vector();
    }

    /**
     * Hashtable and Vector clones are shallow, so Vector values stay shared: adding to a
     * multi-valued key in one table also changes the other.
     */
    public Object clone() {
        MultiStringTable clone = new MultiStringTable();
        clone.values = (Hashtable) values.clone();
        clone.keysInOrder = (Vector) keysInOrder.clone();
        return clone;
    }



    /*------------------------
    PUT values
    -------------------------*/
    public void put(String key, Object value) {
        // Null keys and null values are ignored silently.
        if (key==null || value==null)
			return;
		// Replaces any previous value, whether single or multi; a key that already exists keeps
		// its original position in the order list.
		if (value instanceof String || value instanceof Vector) {
			values.put(key, value);
			if (keysInOrder.contains(key)==false)
				keysInOrder.addElement (key);
		} else
            XTL.log("ERROR: Can't put non String / Vector to MultiStringTable in put('" + key + "', " + value);
    }


	//Adds a single-string to a list
    public void add(String key, String value) {
        if (key==null || value==null) return;
        // For example, add("a","x") stores "x", add("a","y") replaces it with Vector [x, y], and
        // add("a","z") appends to that Vector in place.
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



    /*--------------------------
    GET methods.
    ---------------------------*/
    protected Object get(String key) {
        // Multi-valued keys return an Enumeration and single values return the String itself, so
        // callers must check the type.
        if (key==null) return null;
        Object value = values.get(key);
        if (value==null)
            return null;
        else if (value instanceof Vector)
            return ((Vector) value).elements();
        else
            return value;
    }

    /*
    Returns a String or a Vector
    */
    public Object getRaw(String key) {
        if (key==null) return null;
        Object value = values.get(key);
        if (value==null)
            return null;
        else
            return value;
    }

    /**
     * For a Vector this is the first element; an empty Vector makes firstElement() throw
     * NoSuchElementException.
     */
    public String getOne(String key) {
        if (key==null) return null;
        Object value = values.get(key);
        if (value==null)
            return null;
        else if (value instanceof String)
            return (String)value;
        else
            return (String)((Vector) value).firstElement();
    }

    /**
     * A single String is wrapped in a one-element Enumeration; an absent key gives null, not an
     * empty Enumeration.
     */
    public Enumeration getAll(String key) {
		if (key==null) return null;
		Object value = values.get(key);
		if (value==null)
		    return null;
		else if (value instanceof String) {
            Vector ans = new Vector();
            ans.addElement (value);
            return ans.elements();
        } else
            return ((Vector)value).elements();
    }


    /*--------------------------
    OTHER accessors.
    ---------------------------*/
    public int numberOfValues(String key) {
        // 0 for absent or null keys, 1 for a String, otherwise the Vector's size.
        if (key==null) return 0;
        Object value = values.get(key);
        if (value==null)
            return 0;
		else if (value instanceof String)
            return 1;
        else
            return ((Vector) value).size();
    }


    /**
     * Tests exact equality against a single value, or membership in a Vector.
     */
    public boolean present(String key, String value) {
        if (key==null || value==null) return false;
        Object v = values.get(key);
        if (v==null)
            return false;
		else if (v instanceof String)
            return ((String)v).equals(value);
        else
            return ((Vector)v).contains(value);
    }

    /*--------------------------
    DELETE
    ---------------------------*/
    public void remove(String key) {
        if (key==null) return;
        values.remove(key);
        keysInOrder.removeElement(key);
    }

    /**
     * A matching single value removes the whole key, and so does removing the last element of a
     * Vector.
     */
    public void remove(String key, String val) {
        if (key==null || val==null) return;
        Object v = values.get(key);
        if (v==null)
            return;
   		else if (v instanceof String && ((String)v).equals(val)) {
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
     * Removes every listed value; a Vector that becomes empty drops its key, so {a: [x, y]} minus
     * [x, y] removes a entirely.
     */
    public void remove(String key, Vector vals) {
        if (key==null || vals==null) return;
        Object v = values.get(key);
        if (v==null)
            return;
    	else if (v instanceof String && vals.contains(v)) {
            values.remove(key);
            keysInOrder.removeElement(key);
    	} else if (v instanceof Vector) {
    		Enumeration enumeration = vals.elements();
    		while (enumeration.hasMoreElements())
    			((Vector)v).removeElement(enumeration.nextElement());
    		if ( ((Vector)v).size()==0) {
                values.remove(key);
                keysInOrder.removeElement(key);
            }
    	}
    }

    /**
     * Removes only the value; the key stays in the order list, so keys() still reports it while
     * size() does not count it.
     */
    public void clear(String key) {
        if (key==null) return;
        values.remove(key);
    }






    /********************************************************
    HOUSECLEANING
    *********************************************************/
	public Enumeration keys() {
		// Returned in insertion order, not the hash table's order.
		return keysInOrder.elements();
	}

    public int size() {
        // Counts keys that have values, not the total number of values.
        return values.size();
    }

    public String toString() {
        return "[" + keysInOrder + "]\n" + values.toString();
    }

}
