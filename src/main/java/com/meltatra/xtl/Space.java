package com.meltatra.xtl;

/**
 * Space is an interface that components realize as a named area or
 * "name space (region)" that contains objects.  An area implements a Space.   That is, you can get and set a value based on a (static) name.  The get returns a default if the name is not known.  Some examples of spaces are: <UL> <LI> Arrays </LI> <LI> Maps </LI> <LI> Polynomials </LI> <LI> Vectors</LI> <LI> Matrices </LI> <LI> Strings </LI> </UL>
 */
public interface Space extends Listable {
    /**
     * Get a named object (Space) using a string, returns the
     * defaultValue if it isn't found
     *
     * @param name the name of the object
     * @param defaultValue the default value, returned when none is found
     * @return the object or the defaultValue if not found
     */
    Object getValue(String name, Object defaultValue);
    /**
     * Get a named object (Space) using a string, returns the
     * defaultValue if it isn't found
     *
     * @param name the name of the object
     * @param defaultValue the default value, returned when none is found
     * @param spaces a list of Space's for lookup
     * @return the object or the defaultValue if not found
     */
    String getStringValue(String name, String defaultValue, Spaces spaces);

    /**
     * Set a Space with a name which is a string
     *
     * @param name the name of the object
     * @param value the new value of the object
     */
    void setValue(String name, Object value);
}
