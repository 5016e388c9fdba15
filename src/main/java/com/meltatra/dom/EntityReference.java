/*
 * Node subtype with no behavior of its own, named and owned through the inherited init.
 */
package com.meltatra.dom;

public class EntityReference extends Node
	implements org.w3c.dom.EntityReference {

    public EntityReference() {
        super("EntityReference");
    }
}
