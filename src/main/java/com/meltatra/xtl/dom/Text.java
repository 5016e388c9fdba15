/*
 * A text node that, acting as a Tag, copies its character data into a new text node of the output
 * document and appends it to the current output element. eval appends the data unchanged, while
 * quote appends it followed by a newline. Both return false and add nothing when current is null,
 * and return true otherwise.
 */
package com.meltatra.xtl.dom;

import com.meltatra.dom.Document;
import com.meltatra.xtl.Spaces;
import com.meltatra.xtl.Tag;

// ======================================================================
// CLASS Text
// ======================================================================
/**
 * A text tag element. This class also implements the Tag interface.
 */

public class Text extends com.meltatra.dom.Text
  implements Tag
{
    /** 
     * Default Constructor
     */
    public Text() 
    {
        super();
    }

    /**
     * Constructor
     */
    public Text(String s) 
    {
        super(s);
    }

    // *********************************************************
    // Tag INTERFACE
    // *********************************************************

    /**
     * eval - Evaluate the Element
     *
     * @param spaces variable space stack
     * @param newDoc the resulting Document
     * @param current the current Element in the resulting Document
     * @return true or false to indicate success
     */
    public boolean eval(Spaces spaces, Document newDoc, org.w3c.dom.Element current)
    {
        // Without a current element there is nowhere to attach the output, so the caller sees a
        // failure.
        if (current == null) return false;

            // As children of Element, nothing else we have to do
        current.appendChild(newDoc.createTextNode(getData()));
	return true;
    }

    public boolean quote(Spaces spaces, Document newDoc, org.w3c.dom.Element current)
    {
        if (current == null) return false;

            // As children of Element, nothing else we have to do
        current.appendChild(newDoc.createTextNode(getData()+"\n"));
 	return true;
    }
}
