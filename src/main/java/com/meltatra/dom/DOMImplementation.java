/*
 * Maps tag names and node-kind keys to the Java classes that Document instantiates, reading the
 * mapping from layered property bundles. The constructor loads the base bundle and then stacks
 * each bundle named in a list bundle on top of it. getClassFor and getNodeClass resolve a name
 * through that chain, fall back to the package's own Element or Node, and cache the result per
 * instance. If the base bundle is missing, every lookup ends on those fallbacks.
 */
package com.meltatra.dom;

import com.meltatra.properties.Properties;

import java.io.Serializable;
import java.util.Enumeration;
import java.util.Hashtable;

/** DOMImplementation
 *  Current configuration information for loading and association of classes
 *  is derived from .properties files.
 */
public class DOMImplementation implements org.w3c.dom.DOMImplementation,
       Serializable
{

    // may override as desired
    protected static String defaultDOMClassesProps = 
	"com.meltatra.dom.DefaultDOMClasses";

    /**
     * Head of the defaults chain; each layer loaded by the constructor replaces it, so the most
     * recently loaded bundle is consulted first.
     */
    protected Properties    domClassNames = null;
    protected Hashtable     tagClasses = new Hashtable(),
			    nodeClasses = new Hashtable();

    public DOMImplementation(String tagClassesLists, String defaultTagClasses) {
	String list;
	Properties lists, nextProps;
	Enumeration keys;

	try {
	    domClassNames = Properties.getProperties(
		defaultDOMClassesProps, null);
	} catch (Exception ex) {
	    domClassNames = null;
	    Document.log( "defaultDOMClassesProps not found: " +
		defaultDOMClassesProps + "!!");
	    // Without the base bundle the tag-list layering is skipped, since there is no chain to
	    // hang defaults on.
	    return;
	}

	// if no list, use defaults
	if (tagClassesLists == null) return;
	try {
	    lists = Properties.getProperties(tagClassesLists, null);
	    if (lists == null) {
		Document.log( "DOMImplementation couldn't locate: " +
		tagClassesLists + "\n\ttrying: " + defaultTagClasses );
		lists = Properties.getProperties(defaultTagClasses, null);
	    }
	    if (lists == null) {
		Document.log( "DOMImplementation FAILED TO LOCATE: " +
		    defaultTagClasses);
		return;
	    }
	    keys = lists.propertyNames(true, false);
	    // Each bundle named in the list becomes the new head, with the previous chain as its
	    // defaults, so a later-loaded bundle overrides earlier ones and the base.
	    for (nextProps = null; keys.hasMoreElements() ;) {
		list = lists.getProperty((String)keys.nextElement());
		nextProps = Properties.getProperties(list, null);
		nextProps.setDefaults(domClassNames);
		domClassNames = nextProps;
	    }
	} catch (Exception ex) {
	    Document.log(ex, "Error processing tagClassesLists");
	    return;
	}
    }
    public Class getNodeClass(String nodeType, Class dflt) {
	String          nodeClassSpec = null;
	Class		nodeClass;

	    if (nodeType == null) {
		return Node.class;
	    }
	    // Results, including fallbacks, are cached by key, so a later dflt argument for an already
	    // resolved key is ignored.
	    nodeClass = (Class)nodeClasses.get(nodeType);
	    if (nodeClass != null) return nodeClass;
	if (dflt == null) {
	    nodeClass = Node.class;
	} else {
	    nodeClass = dflt;
	}
	// With no bundle loaded, nothing is cached and the default is returned each time.
	if (domClassNames == null) return nodeClass;
	// now, the specification
	try {
		nodeClassSpec = domClassNames.getProperty(nodeType);
	} catch (Exception ex) {
		Document.log("NO " + nodeType + " Class Name, using: " + dflt);
	}
	if (nodeClassSpec != null) {
		try {
		    nodeClass = Class.forName(nodeClassSpec);
		} catch ( Exception ex ) {
		    Document.log( "NO " + nodeType + " Class FOUND for: " + nodeClassSpec );
		}
	}
	nodeClasses.put(nodeType, nodeClass);
	    return nodeClass;
    }
    public Class getClassFor(String tagName) {
        Class 		tagClass;
	String		tagClassSpec = null;

	if (tagName == null) {
	    return Element.class;
	}
	tagClass = (Class)tagClasses.get(tagName);
	if (tagClass != null) return tagClass;
	if (domClassNames == null) {
	    return Element.class;
	}

	try {
	    tagClassSpec = domClassNames.getProperty(tagName);
	} catch (Exception ex) {
	    Document.log("NO tagName: " + tagName);
	}
	// An unmapped tag falls back to the bundle's Default.Element.Class entry before the built-in
	// Element.
	if (tagClassSpec == null) {
	    try {
	        tagClassSpec = domClassNames.getProperty("Default.Element.Class");
	    } catch (Exception ex) {
	        Document.log("NO Default.Element.Class");
	    }
	}
	if (tagClassSpec == null) {
	    tagClass = Element.class;
	} else {
	    try {
		tagClass = Class.forName(tagClassSpec);
	    } catch (Exception ex) {
		Document.log("NO Element Tag CLASS FOUND for: " + tagClassSpec);
		tagClass = Element.class;
	    }
	}
	tagClasses.put(tagName, tagClass);
	return tagClass;
    }
    /**
     * Answers true only for the feature names XML or Tree, matched case-insensitively, with a
     * null, empty or "1.0" version.
     */
    public boolean hasFeature(String feature, String version) {
        return ("XML".equalsIgnoreCase(feature)
	    && (version == null || version.equals("")
		    || version.equals("1.0")))
	    ||
		("Tree".equalsIgnoreCase(feature)
	    && (version == null || version.equals("")
		    || version.equals("1.0")));
    }

    /* DOM Level 2 and 3 methods, which nothing here calls */
    public org.w3c.dom.DocumentType createDocumentType(String qualifiedName, String publicId, String systemId) throws org.w3c.dom.DOMException { return null; }
    public org.w3c.dom.Document createDocument(String namespaceURI, String qualifiedName, org.w3c.dom.DocumentType doctype) throws org.w3c.dom.DOMException { return null; }
    public Object getFeature(String feature, String version) { return null; }
}
