/*
 * Root node that creates every other node through factory methods. Each factory asks its
 * DOMImplementation which class to use for the tag or node kind, instantiates it reflectively, and
 * calls the matching init with this document as owner. The class also hosts a static logger used
 * across the package, which init can replace once. The document element is taken to be the first
 * child.
 */
package com.meltatra.dom;

import com.meltatra.xtl.utils.DefaultLogger;
import com.meltatra.xtl.utils.Logger;

public class Document extends Node implements org.w3c.dom.Document {

   static Logger logger = new DefaultLogger(System.err);
   static boolean initialized = false;
   /**
    * Only the first call takes effect; later calls, even with a different logger, return silently.
    * Until then, messages go to the default logger on System.err.
    */
   public static void init(String initializerName, Logger lggr)
   {
      if (initialized) return;
      initialized = true;
      logger = lggr;
      log( "com.meltatra.dom.Document initialized; initializer = " +
	   initializerName + "; logger = " + logger );
   }
   public static void log(String str) {
      logger.log(str);
   }

   public static void log(Exception ex, String str) {
      logger.log(ex, str);
   }

   protected DocumentType   documentType = null;
   protected DOMImplementation implementation = null;

   public Document() {
      nodeName = "#document";
      owner = this;
   }
   public Document(DocumentType documentType, DOMImplementation implementation)
   {
      nodeName = "#document";
      owner = this;
      this.documentType   = documentType;
      this.implementation = implementation;
   }
   public Document(DOMImplementation implementation) {
      nodeName = "#document";
      owner = this;
      this.implementation = implementation;
   }
   // Interface Document from DOM

   public org.w3c.dom.DocumentType getDoctype() {
	   return documentType;
   }
   public org.w3c.dom.DOMImplementation getImplementation() {
	   return implementation;
   }
   public org.w3c.dom.Element getDocumentElement() {
	   // The first child is cast, so it must be an element or this throws ClassCastException; with
	   // no children the result is null.
	   return (org.w3c.dom.Element)getFirstChild();
   }

	/**
	 * Any instantiation failure, such as a missing no-argument constructor, is thrown as a
	 * DOMException that names the class.
	 */
	protected Object doNew(Class c) {
		Object obj = null;
		try {
			obj = c.newInstance();
		} catch (Exception ex) {
			throw new DOMException(DOMException.NOT_SUPPORTED_ERR, "cannot instantiate " + c + ": " + ex);
		}
		return obj;
	}

	public org.w3c.dom.Element createElement(String tagName)
		throws DOMException 
	{
		// Every factory method needs a non-null implementation, which only the one-argument and
		// two-argument constructors set.
		Class elementClass = implementation.getClassFor(tagName);
		Element elem = (Element)doNew(elementClass);
		elem.init(this, tagName);
		return elem;
	}

	public org.w3c.dom.DocumentFragment createDocumentFragment() {
		// The key is the node kind plus ".Class", and the built-in class is passed as the default,
		// so a bundle entry such as Text.Class can substitute a subclass.
		Class nodeClass = implementation.getNodeClass("DocumentFragment.Class",
			DocumentFragment.class);
		DocumentFragment node = (DocumentFragment)doNew(nodeClass);
		node.init(this);
		return node;
	}

	public org.w3c.dom.Text createTextNode(String data) {
		Class nodeClass = implementation.getNodeClass("Text.Class",
			Text.class);
		Text node = (Text)doNew(nodeClass);
		node.init(this, data);
		return node;
	}

	public org.w3c.dom.Comment createComment(String data) {
		Class nodeClass = implementation.getNodeClass("Comment.Class",
			Comment.class);
		Comment node = (Comment)doNew(nodeClass);
		node.init(this, data);
		return node;
	}

	public org.w3c.dom.CDATASection createCDATASection(String data)
		throws DOMException 
	{
		Class nodeClass = implementation.getNodeClass("CDATASection.Class",
			CDATASection.class);
		CDATASection node = (CDATASection)doNew(nodeClass);
		node.init(this, data);
		return node;
	}

	public org.w3c.dom.ProcessingInstruction createProcessingInstruction(
	  String target, String data) throws DOMException 
	{
		Class nodeClass =
                   implementation.getNodeClass("ProcessingInstruction.Class",
		ProcessingInstruction.class);
		ProcessingInstruction node =
                   (ProcessingInstruction)doNew(nodeClass);
		// Processing instructions are initialized with both target and data, unlike the other
		// kinds, which take a single string.
		node.init(this, target, data);
		return node;
	}

	public org.w3c.dom.Attr createAttribute(String name)
                throws DOMException 
	{
		Class nodeClass = implementation.getNodeClass("Attr.Class",
			Attr.class);
		Attr node = (Attr)doNew(nodeClass);
		node.init(this, name);
		return node;
	}

	public org.w3c.dom.EntityReference createEntityReference(String name)
                throws DOMException 
	{
		Class nodeClass = implementation.getNodeClass(
                    "EntityReference.Class",
			EntityReference.class);
		EntityReference node = (EntityReference)doNew(nodeClass);
		node.init(this, name);
		return node;
	}
	public org.w3c.dom.NodeList getElementsByTagName(String tagName) {
		// Searches only under the first child, the same node that getDocumentElement returns.
		return ((org.w3c.dom.Element)getFirstChild()).getElementsByTagName(
                        tagName);
	}

    /* DOM Level 2 and 3 methods, which nothing here calls */
    public org.w3c.dom.Node importNode(org.w3c.dom.Node importedNode, boolean deep) throws org.w3c.dom.DOMException { return null; }
    public org.w3c.dom.Element createElementNS(String namespaceURI, String qualifiedName) throws org.w3c.dom.DOMException { return null; }
    public org.w3c.dom.Attr createAttributeNS(String namespaceURI, String qualifiedName) throws org.w3c.dom.DOMException { return null; }
    public org.w3c.dom.NodeList getElementsByTagNameNS(String namespaceURI, String localName) { return null; }
    public org.w3c.dom.Element getElementById(String elementId) { return null; }
    public String getInputEncoding() { return null; }
    public String getXmlEncoding() { return null; }
    public boolean getXmlStandalone() { return false; }
    public void setXmlStandalone(boolean xmlStandalone) throws org.w3c.dom.DOMException {}
    public String getXmlVersion() { return null; }
    public void setXmlVersion(String xmlVersion) throws org.w3c.dom.DOMException {}
    public boolean getStrictErrorChecking() { return false; }
    public void setStrictErrorChecking(boolean strictErrorChecking) {}
    public String getDocumentURI() { return null; }
    public void setDocumentURI(String documentURI) {}
    public org.w3c.dom.Node adoptNode(org.w3c.dom.Node source) throws org.w3c.dom.DOMException { return null; }
    public org.w3c.dom.DOMConfiguration getDomConfig() { return null; }
    public void normalizeDocument() {}
    public org.w3c.dom.Node renameNode(org.w3c.dom.Node n, String namespaceURI, String qualifiedName) throws org.w3c.dom.DOMException { return null; }
}
