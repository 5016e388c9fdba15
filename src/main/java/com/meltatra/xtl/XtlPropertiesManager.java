package com.meltatra.xtl;

/**
 * Allows installation of a special interface for satisfying XTL.getXtlProperty(String propname, String dflt) 
 * calls.
 */
public interface XtlPropertiesManager {

    /**
     * Function that gets XTL property values.
     * @param paramName Name of the desired property.
     * @param dflt Default value.
     */
    public String getXtlProperty(String paramName, String dflt);
}
