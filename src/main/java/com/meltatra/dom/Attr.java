/*
 * Attribute node whose name is the node name and whose value is a plain string. The holder
 * reference records which element owns it, and clones start with no holder so they can be attached
 * elsewhere.
 */
package com.meltatra.dom;

public class Attr extends Node implements org.w3c.dom.Attr {
    protected Element holder = null;
    // Constructors and Initialization
    public void init(Document owner, String name) {
	super.init(owner, name);
    }
    // Methods declared in Attr
    public String getName() {
	return nodeName;
    }
    public boolean getSpecified() {
        return true;
    }
    public String getValue() {
	return value;
    }
    public void setValue(String value) {
        this.value = value;
    }
    // Extension methods
    public boolean inUse() {
	return holder != null;
    }
    public void setHolder(Element holder) {
        this.holder = holder;
    }

    // Support for copying Nodes
    public org.w3c.dom.Node cloneNode(boolean deep) {
	Attr newNode = (Attr)super.cloneNode(deep);
	// Clearing the holder lets the copy pass the inUse check in Element.setAttributeNode.
	newNode.holder = null;	// unheld
	return newNode;
    }

    /* DOM Level 2 and 3 methods, which nothing here calls */
    public org.w3c.dom.Element getOwnerElement() { return null; }
    public org.w3c.dom.TypeInfo getSchemaTypeInfo() { return null; }
    public boolean isId() { return false; }
}
