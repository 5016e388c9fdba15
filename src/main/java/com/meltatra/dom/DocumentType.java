/*
 * Holds a document type's name and its entity and notation maps, all fixed at construction; it
 * adds no behavior beyond returning them.
 */
package com.meltatra.dom;

public class DocumentType extends Node implements org.w3c.dom.DocumentType {
    protected String dtdName = null;
    protected NamedNodeMap entities = null;
    protected NamedNodeMap notations = null;

    public DocumentType(String dtdName, NamedNodeMap entities, NamedNodeMap notations) {
	this.dtdName = dtdName;
	this.entities = entities;
	this.notations = notations;
    }
    public org.w3c.dom.NamedNodeMap getEntities() {
        return entities;
    }
    public String getName() {
        return dtdName;
    }
    public org.w3c.dom.NamedNodeMap getNotations() {
        return notations;
    }

    /* DOM Level 2 and 3 methods, which nothing here calls */
    public String getPublicId() { return null; }
    public String getSystemId() { return null; }
    public String getInternalSubset() { return null; }
}
