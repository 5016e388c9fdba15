/*
 * An element subclass that counts its constructions in one static counter shared by all instances;
 * each constructor call adds one, and setInstanceCount overwrites the value, for example to reset
 * it to zero.
 */
package com.meltatra.xtl.dom;

// ======================================================================
// CLASS XTLElement
// ======================================================================
/**
 * An XTL element that counts its instances
 *
 */

public class XTLElement extends Element
{
    private static int instanceCount =  0;

    /** 
     * Default Constructor
     */
    public XTLElement() 
    {
        super(false);
	instanceCount = ++instanceCount;
    }

    public static int getInstanceCount()
    {
	return instanceCount;
    }

    public static void setInstanceCount(int count)
    {
	instanceCount = count;
    }

}
