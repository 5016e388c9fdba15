package com.meltatra.xtl;

/**
 * Listable objects are a extraction or special view of objects. More formally, in a Listable, there is a space and extracted region over which the listable operates.  A written APL expression can be thought of as one that extracts elements from arrays.
 */
public interface Listable {
    /**
     * getListing returns a listing built from the name. This name is a compound string with elements separated by dots (.).  For
     * example: "ZONE.foo.NAC.x003c.8.x003e"
     *
     * @param name the compound string expression
     * @param local auxiliary information provides context
     * @return Listing that provides an enumeration for the caller to get each item in the listing,
     * one at a time
     */
    Listing getListing(String name, Listing local);
    /**
     * getListing returns a listing built from the name. This name is a compound string with elements separated by dots (.).  For
     * example: "ZONE.foo.NAC.x003c.8.x003e"
     *
     * @param name the compound string expression
     * @param filter the filter used to limit content
     * @param local auxiliary information provides context
     * @return Listing that provides an enumeration for the caller to get each item in the listing,
     * one at a time.  The filter provides a filter for the name.
     */
    Listing getListing(String name, String filter, Listing local);
}
