/*
 * Node subtype created with its owning document and its type name.
 */
package com.meltatra.dom;

public class DocumentFragment extends Node implements org.w3c.dom.DocumentFragment {
    // for Document.createDocumentFragment, which calls init
    public DocumentFragment() {
        super("DocumentFragment");
    }

    public DocumentFragment(Document owner) {
        super(owner, "DocumentFragment");
    }
}
