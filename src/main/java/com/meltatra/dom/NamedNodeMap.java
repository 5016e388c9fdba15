/*
 * Maps node names to nodes with two parallel Vectors: the name at index i keys the node at the
 * same index, and insertion order is kept, so item(i) is the i-th added node. setNamedItem accepts
 * only nodes with the same owner document and replaces a node of equal name in place.
 */
package com.meltatra.dom;

import com.meltatra.properties.Properties;

import java.io.Serializable;
import java.util.Vector;

public class NamedNodeMap implements org.w3c.dom.NamedNodeMap, Serializable {

    // Note: This is a non-standard member
    Document owner=null;

    // keys to find named nodes
    Vector keys=null;
    Vector values=null;

    
    /**
     * Either accessor creates both Vectors together, so they stay the same length.
     */
    Vector keys() {
        if(keys == null) {
            keys=new Vector(0);
            values=new Vector(0);
        }
        return keys;
    }

    
    Vector values() {
        if(values == null) {
            keys=new Vector(0);
            values=new Vector(0);
        }
        return values;
    }

    
    public NamedNodeMap() {}

    public NamedNodeMap(Document owner) {
        this.owner=owner;
    }

    public
    org.w3c.dom.Node getNamedItem(String name) {
        if(name == null)
            return null;
        // Vector.indexOf matches names with String.equals.
        int	i=keys().indexOf(name);
        if(i != -1)
            return (Node) values().elementAt(i);
        return null;
    }

    public
    org.w3c.dom.Node setNamedItem(org.w3c.dom.Node arg)
        throws DOMException {
        if(arg == null)
            return null;
        // Identity check: a map made with the no-argument constructor has a null owner and accepts
        // only nodes whose owner is also null.
        if(owner != arg.getOwnerDocument())
            throw new DOMException((short) 4,
                                   Properties.getProperty("com.meltatra.xtl.dom.Messages",
                                                          "err4", null));
        String name=arg.getNodeName();
        int	i=keys().indexOf(name);
        Node old=null;
        // Example: adding a then b puts them at 0 and 1; setting another a overwrites index 0,
        // keeps the order and returns the earlier a.
        if(i == -1) {
            keys().addElement(name);
            values().addElement(arg);
        } else {
            old=(Node) values().elementAt(i);
            values().setElementAt(arg, i);
        }
        return old;
    }

    public
    org.w3c.dom.Node removeNamedItem(String name)
        throws DOMException {
        int	i=keys().indexOf(name);

        if(i == -1)
            return null;
        Node old=(Node) values().elementAt(i);
        keys().removeElementAt(i);
        values().removeElementAt(i);
        return old;
    }

    /**
     * An out-of-range index gives null instead of an exception.
     */
    public
    org.w3c.dom.Node item(int index) {
        try {
            return (Node) values().elementAt(index);
        } catch(Exception ex) {
            return null;
        }
    }

    /**
     * Reads the field directly, so an untouched map reports 0 without creating the Vectors.
     */
    public
    int getLength() {
        if(keys == null)
            return 0;
        return keys.size();
    }


    /* DOM Level 2 and 3 methods, which nothing here calls */
    public org.w3c.dom.Node getNamedItemNS(String namespaceURI, String localName) throws org.w3c.dom.DOMException { return null; }
    public org.w3c.dom.Node setNamedItemNS(org.w3c.dom.Node arg) throws org.w3c.dom.DOMException { return null; }
    public org.w3c.dom.Node removeNamedItemNS(String namespaceURI, String localName) throws org.w3c.dom.DOMException { return null; }
} // end class NamedNodeMap
