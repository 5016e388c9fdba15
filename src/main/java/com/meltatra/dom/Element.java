/*
 * Element node that keeps its attributes in a NamedNodeMap and writes itself as HTML or XML
 * markup. Attribute changes check read-only status, and node insertion also checks the owning
 * document and whether the attribute is already held; each stored Attr is linked back to this
 * element. The writers are called in start/end pairs around the children's output. startWhite and
 * endWhite choose indentation and newlines from the parent's tag and from whether children exist.
 */
package com.meltatra.dom;

import com.meltatra.properties.Properties;

import java.io.IOException;
import java.io.Writer;

public class Element extends Node implements org.w3c.dom.Element,
    HtmlView, XmlView {

    protected NamedNodeMap attrs;
    
	// Constructors and Initialization
	public void init(Document owner, String tagName) {
		super.init(owner, tagName);
		// The attribute map is created here, so init must run before any attribute method;
		// Document.createElement does this.
		attrs = new NamedNodeMap(owner);
	}
	
	// Methods declared in Element
	public String getTagName() {
		return nodeName;
	}
	public org.w3c.dom.NamedNodeMap getAttributes() {
		return attrs;
	}

	public String getAttribute(String name) {
		// Returns null, not an empty string, when the attribute is absent.
		Attr attr = (Attr)attrs.getNamedItem(name);
		if (attr == null) return null;
		else return attr.getValue();
	}

	public void setAttribute(String name, String value) throws DOMException {
	    if (readonly) {
		throw new DOMException(DOMException.NO_MODIFICATION_ALLOWED_ERR,
		   Properties.getProperty("com.meltatra.xtl.dom.Messages",
		       "err7", null));
	    }
	    // Each call builds a fresh Attr through the owner's factory, so the configured Attr class
	    // is used.
	    Attr attr = (Attr)owner.createAttribute(name);
	    attr.setValue(value);
	    attrs.setNamedItem(attr);
	    attr.setHolder(this);
	}

	public void removeAttribute(String name) throws DOMException {
	    if (readonly) {
		throw new DOMException(DOMException.NO_MODIFICATION_ALLOWED_ERR,
		   Properties.getProperty("com.meltatra.xtl.dom.Messages",
		       "err7", null));
	    }
	    attrs.removeNamedItem(name);
	}

	public org.w3c.dom.Attr getAttributeNode(String name) {
	    return (Attr)attrs.getNamedItem(name);
	}

	public org.w3c.dom.Attr setAttributeNode(org.w3c.dom.Attr newAttr)
		throws DOMException {
	    if (owner != newAttr.getOwnerDocument()) {
		throw new DOMException(DOMException.WRONG_DOCUMENT_ERR,
		   Properties.getProperty("com.meltatra.xtl.dom.Messages",
		       "err4", null));
	    }
	    if (readonly) {
		throw new DOMException(DOMException.NO_MODIFICATION_ALLOWED_ERR,
		   Properties.getProperty("com.meltatra.xtl.dom.Messages",
		       "err7", null));
	    }
	    // An attribute held by any element, including this one, is refused; a cloned Attr has no
	    // holder and is accepted.
	    if (((Attr)newAttr).inUse()) {
		throw new DOMException(DOMException.INUSE_ATTRIBUTE_ERR,
		   Properties.getProperty("com.meltatra.xtl.dom.Messages",
		       "err10", null));
	    }
	    ((Attr)newAttr).setHolder(this);
	    return (org.w3c.dom.Attr)attrs.setNamedItem(newAttr);
	}

	public org.w3c.dom.Attr removeAttributeNode(org.w3c.dom.Attr oldAttr)
		throws DOMException {
	    if (readonly) {
		throw new DOMException(DOMException.NO_MODIFICATION_ALLOWED_ERR,
		   Properties.getProperty("com.meltatra.xtl.dom.Messages",
		       "err7", null));
	    }
		// Looks up the attribute by oldAttr's name; a null result from the map is reported as
		// NOT_FOUND_ERR.
		Attr removed = (Attr)attrs.removeNamedItem(oldAttr.getName());
		if (removed == null) {
			throw new DOMException(DOMException.NOT_FOUND_ERR, 
			   Properties.getProperty("com.meltatra.xtl.dom.Messages",
			       "err8", null));
		}
		return removed;
	}

	public org.w3c.dom.NodeList getElementsByTagName(String name) {
		return null;
	}

	public void normalize() {
	}
		
	// Whitespace decisions for formatted output
	boolean startWhite() {
	    // True for an element with children under an element parent other than td. For example, a
	    // ul with li children inside a div gets the leader before its start tag and a newline
	    // after its end tag.
	    boolean hasChildren = children != null && children.size() > 0;
	    org.w3c.dom.Node parent = getParentNode();
	    if (parent instanceof Element && hasChildren) {
		Element e = (Element)parent;
		return !e.getTagName().equals("td");
	    }
	    return false;
	}
	boolean endWhite() {
	    boolean hasChildren = children != null && children.size() > 0;
	    org.w3c.dom.Node parent = getParentNode();
	    if (parent instanceof Element && hasChildren) {
		Element e = (Element)parent;
		// Also false when this element is itself a td, so no newline follows a td start tag and no
		// leader precedes its end tag.
		return !e.getTagName().equals("td") &&
	       	    !getTagName().equals("td");
	    }
	    return false;
	}
	// Interface HtmlView implementation

	public void htmlStart(Writer out, String leader) {
	    htmlStart(out, leader, true);
	}

	public void htmlStart(Writer out, String leader, boolean keepOpen) {
	    try {
		// Elements whose tag starts with "wrapper" emit no tags of their own.
		if (getTagName().startsWith("wrapper")) return;
		if (startWhite()) out.write(leader);
		out.write("<" + getTagName());
		// A null value is written as an empty pair of quotes; markup characters are escaped.
		for (int i = 0; i < attrs.getLength(); i++) {
		    Attr attr = (Attr)attrs.item(i);
		    out.write(" "); out.write(attr.getName());
		    out.write("=\"");
		    if (attr.getValue() != null) {
			out.write(attr.getValue().replace("&", "&amp;").replace("<", "&lt;")
				  .replace(">", "&gt;").replace("\"", "&quot;"));
		    }
		    out.write("\"");
		}
		// When keepOpen is false the tag closes itself, as in <br/>; xmlStart passes hasChildren,
		// so a childless XML element closes itself here.
		if (!keepOpen) out.write("/");
		out.write(">");
		if (endWhite()) {
		    out.write("\n");
		}
	    } catch (IOException ex) {
	    }
	}

	public void htmlEnd(Writer out, String leader) {
	    try {
		if (getTagName().startsWith("wrapper")) return;
		// HTML void tags, matched case-insensitively, get no closing tag.
		if (getTagName().equalsIgnoreCase("area") ||
		    getTagName().equalsIgnoreCase("base") ||
		    getTagName().equalsIgnoreCase("br") ||
		    getTagName().equalsIgnoreCase("frame") ||
		    getTagName().equalsIgnoreCase("img") ||
		    getTagName().equalsIgnoreCase("input") ||
		    getTagName().equalsIgnoreCase("link") ||
		    getTagName().equalsIgnoreCase("meta")) {
		    return;
		}
		if (endWhite()) out.write(leader);
		if (startWhite()) {
		    out.write("</" + getTagName() + ">\n");
		} else {
		    out.write("</" + getTagName() + ">");
		}
	    } catch (IOException ex) {
	    }
	}
	// Interface XmlView implementation
	public void xmlStart(Writer out, String leader, boolean hasChildren) {
	    htmlStart(out, leader, hasChildren);
	}
	public void xmlEnd(Writer out, String leader) {
	    // Unlike htmlEnd, this writes a closing tag even for void tag names such as br; a childless
	    // element closed itself in xmlStart.
	    try {
		if (getTagName().startsWith("wrapper") || !hasChildNodes()) return;
		if (endWhite()) out.write(leader);
		if (startWhite()) {
		    out.write("</" + getTagName() + ">\n");
		} else {
		    out.write("</" + getTagName() + ">");
		}
	    } catch (IOException ex) {
	    }
	}

    /* DOM Level 2 and 3 methods, which nothing here calls */
    public String getAttributeNS(String namespaceURI, String localName) throws org.w3c.dom.DOMException { return null; }
    public void setAttributeNS(String namespaceURI, String qualifiedName, String value) throws org.w3c.dom.DOMException {}
    public void removeAttributeNS(String namespaceURI, String localName) throws org.w3c.dom.DOMException {}
    public org.w3c.dom.Attr getAttributeNodeNS(String namespaceURI, String localName) throws org.w3c.dom.DOMException { return null; }
    public org.w3c.dom.Attr setAttributeNodeNS(org.w3c.dom.Attr newAttr) throws org.w3c.dom.DOMException { return null; }
    public org.w3c.dom.NodeList getElementsByTagNameNS(String namespaceURI, String localName) throws org.w3c.dom.DOMException { return null; }
    public boolean hasAttribute(String name) { return false; }
    public boolean hasAttributeNS(String namespaceURI, String localName) throws org.w3c.dom.DOMException { return false; }
    public org.w3c.dom.TypeInfo getSchemaTypeInfo() { return null; }
    public void setIdAttribute(String name, boolean isId) throws org.w3c.dom.DOMException {}
    public void setIdAttributeNS(String namespaceURI, String localName, boolean isId) throws org.w3c.dom.DOMException {}
    public void setIdAttributeNode(org.w3c.dom.Attr idAttr, boolean isId) throws org.w3c.dom.DOMException {}
}
