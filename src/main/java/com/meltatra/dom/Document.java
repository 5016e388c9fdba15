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

   // default classes for the node types, loaded on first use
static Class cachedDocumentFragmentClass,
            cachedTextClass,
				cachedCommentClass,
				cachedCDATASectionClass,
				cachedProcessingInstructionClass,
				cachedAttrClass,
				cachedEntityReferenceClass;

	public org.w3c.dom.DocumentFragment createDocumentFragment() {
		// The key is the node kind plus ".Class", and the built-in class is passed as the default,
		// so a bundle entry such as Text.Class can substitute a subclass.
		Class nodeClass = implementation.getNodeClass("DocumentFragment.Class",
			cachedDocumentFragmentClass == null ? (cachedDocumentFragmentClass = loadClass("com.meltatra.dom.DocumentFragment")) : cachedDocumentFragmentClass);
		DocumentFragment node = (DocumentFragment)doNew(nodeClass);
		node.init(this);
		return node;
	}

	public org.w3c.dom.Text createTextNode(String data) {
		Class nodeClass = implementation.getNodeClass("Text.Class",
			cachedTextClass == null ? (cachedTextClass = loadClass("com.meltatra.dom.Text")) : cachedTextClass);
		Text node = (Text)doNew(nodeClass);
		node.init(this, data);
		return node;
	}

	public org.w3c.dom.Comment createComment(String data) {
		Class nodeClass = implementation.getNodeClass("Comment.Class",
			cachedCommentClass == null ? (cachedCommentClass = loadClass("com.meltatra.dom.Comment")) : cachedCommentClass);
		Comment node = (Comment)doNew(nodeClass);
		node.init(this, data);
		return node;
	}

	public org.w3c.dom.CDATASection createCDATASection(String data)
		throws DOMException 
	{
		Class nodeClass = implementation.getNodeClass("CDATASection.Class",
			cachedCDATASectionClass == null ? (cachedCDATASectionClass = loadClass("com.meltatra.dom.CDATASection")) : cachedCDATASectionClass);
		CDATASection node = (CDATASection)doNew(nodeClass);
		node.init(this, data);
		return node;
	}

	public org.w3c.dom.ProcessingInstruction createProcessingInstruction(
	  String target, String data) throws DOMException 
	{
		Class nodeClass =
                   implementation.getNodeClass("ProcessingInstruction.Class",
		cachedProcessingInstructionClass == null ? (cachedProcessingInstructionClass = loadClass("com.meltatra.dom.ProcessingInstruction")) : cachedProcessingInstructionClass);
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
			cachedAttrClass == null ? (cachedAttrClass = loadClass("com.meltatra.dom.Attr")) : cachedAttrClass);
		Attr node = (Attr)doNew(nodeClass);
		node.init(this, name);
		return node;
	}

	public org.w3c.dom.EntityReference createEntityReference(String name)
                throws DOMException 
	{
		Class nodeClass = implementation.getNodeClass(
                    "EntityReference.Class",
			cachedEntityReferenceClass == null ? (cachedEntityReferenceClass = loadClass("com.meltatra.dom.EntityReference")) : cachedEntityReferenceClass);
		EntityReference node = (EntityReference)doNew(nodeClass);
		node.init(this, name);
		return node;
	}
	public org.w3c.dom.NodeList getElementsByTagName(String tagName) {
		// Searches only under the first child, the same node that getDocumentElement returns.
		return ((org.w3c.dom.Element)getFirstChild()).getElementsByTagName(
                        tagName);
	}
    /**
     * Same conversion as DOMImplementation.loadClass: a missing built-in class becomes
     * NoClassDefFoundError.
     */
    static Class loadClass(String className) {
	try {
	    Class c = Class.forName(className);
	    return c;
	} catch (ClassNotFoundException e) {
	    throw new NoClassDefFoundError(e.getMessage());
	}
    }

    /* DOM Level 2 and 3 methods, which nothing here calls */
    public org.w3c.dom.Node importNode(org.w3c.dom.Node a0, boolean a1) throws org.w3c.dom.DOMException { return null; }
    public org.w3c.dom.Element createElementNS(String a0, String a1) throws org.w3c.dom.DOMException { return null; }
    public org.w3c.dom.Attr createAttributeNS(String a0, String a1) throws org.w3c.dom.DOMException { return null; }
    public org.w3c.dom.NodeList getElementsByTagNameNS(String a0, String a1) { return null; }
    public org.w3c.dom.Element getElementById(String a0) { return null; }
    public String getInputEncoding() { return null; }
    public String getXmlEncoding() { return null; }
    public boolean getXmlStandalone() { return false; }
    public void setXmlStandalone(boolean a0) throws org.w3c.dom.DOMException {}
    public String getXmlVersion() { return null; }
    public void setXmlVersion(String a0) throws org.w3c.dom.DOMException {}
    public boolean getStrictErrorChecking() { return false; }
    public void setStrictErrorChecking(boolean a0) {}
    public String getDocumentURI() { return null; }
    public void setDocumentURI(String a0) {}
    public org.w3c.dom.Node adoptNode(org.w3c.dom.Node a0) throws org.w3c.dom.DOMException { return null; }
    public org.w3c.dom.DOMConfiguration getDomConfig() { return null; }
    public void normalizeDocument() {}
    public org.w3c.dom.Node renameNode(org.w3c.dom.Node a0, String a1, String a2) throws org.w3c.dom.DOMException { return null; }
}
