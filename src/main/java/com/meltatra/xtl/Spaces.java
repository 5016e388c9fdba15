package com.meltatra.xtl;

import java.util.Enumeration;

/**
 * Spaces is an interface that maintains a list of Space's, and adds
 * features concerned with handling many such spaces.  Examples of
 * features are: <UL> <LI> name </LI> <LI> getting home </LI> <LI> get
 * parent space</LI> <LI> delete entry or move entry from one place to
 * another</LI> </UL>
 *
 * In XTL, there are 3 spaces; "local", "global", "site".  And they are
 * root spaces at the top of the containment hierarchy.  Each of the
 * spaces maintains identical interfaces, through their abstraction as
 * Spaces.  Further, the spaces provide hooks for future requirements
 * concerning default value selection.  Plus, they provide a separation
 * of spaces by function, rather than having one global or
 * function-specific space off of which all spaces hang.
 *
 */

public interface Spaces {
    /**
     * get the name of this Spaces instance
     *
     * @return name
     */
    String getName();
    /**
     * set the name of this Spaces instance
     *
     * @param name
     */
    void setName(String name);
    /**
     * return the name set for the Spaces.
     *
     * @return Enumeration of strings
     */
    Enumeration getNames();
    /**
     * get the parent space to this Spaces object.
     * Parent is used as they may have shadowed features,
     * such as a trusted/non-trusted site feature
     *
     * @return parent spaces
     */
    Spaces getParent();
    /**
     * set the parent space to this Spaces object. Parent is
     * used as they may have shadowed features, such as a
     * trusted/non-trusted site feature
     *
     * @param parent space
     */
    void setParent(Spaces parent);
    /**
     * get the named space as either this or its parent Spaces.
     *
     * @param name
     * @return space - or null if no such defined space can be found
     */
    Space getSpace(String name);
    /**
     * get the named space or value.  If asked for
     * "Space", we do the getSpace(). This is here in order to make
     * template authoring easy.
     *
     * @param name the string specification (using dots(.) as delimiters
     * @param defaultValue the default Space or value (Object). If we
     * can't find the space
     * @return the space or value as an object that you can call its
     * toString() on to get a printable
     * string of the value.
     */
    Space getSpace(String name, String defaultValue);
    /**
     * get the named Spaces as either this or its parent Spaces.
     *
     * @param name
     * @return the spaces - or null if no such defined space can be found
     */
    Spaces getSpaces(String name);


    /**
     * get the named space at this Spaces
     *
     * @param name
     * @return space - or null if no such defined space can be found
     */
    Space getSpaceHere(String name);
    /**
     * remove a named Space as either this or its parent Spaces;
     * remove return the Space found
     * at the named location, or null if no location is found
     *
     * @param name
     */
    Space removeSpace(String name);
    /**
     * add a Space with a name
     *
     * @param name
     * @param space
     */
    void addSpace(String name, Space space);
    /**
     * add a Space with a name into a named Spaces (subspace)
     *
     * @param spaceName of the Spaces to add to (must exist)
     * @param name to add
     * @param space to add
     */
    void addSpace(String spaceName, String name, Space space);
    /**
     * get a listing from the indicated Space.
     *
     * @param name the name used to get the spaces and name
     * @return listing from the indicated Space
     */
    Listing getListing(String name, String spaceName, Listing local);
    /**
     * get a listing from the indicated Space.
     *
     * @param name the name used to get the spaces and name
     * @param filter the filter used to get the subsets of lists
     * @return listing from the indicated Space
     */
    Listing getListing(String name,
		       String spaceName,
		       String filter,
		       Listing local);

    /**
     * get a named object (space or value) using a string, returning
     * null if it isn't found
     *
     * @param name the name of the object
     * @param spaceName
     * @return the object or null if not found
     */
    Object getValue(String name, String spaceName);
    /**
     * get a named object (space or value) using a string, returning
     * the defaultValue if it isn't found
     *
     * @param name the name of the object
     * @param spaceName
     * @param defaultValue the default value, returned when none is found
     * @return the object or the defaultValue if not found
     */
    Object getValue(String name, String spaceName, Object defaultValue);
    /**
     * get a named object (space or value) using a string, returning
     * null if it isn't found
     *
     * @param name the name of the object
     * @param spaceName
     * @return the object or null if not found
     */
    String getStringValue(String name, String spaceName);
    /**
     * get a named object (space or value) using a string, returning
     * the defaultValue if it isn't found
     *
     * @param name the name of the object
     * @param spaceName
     * @param defaultValue the default value, returned when no object is found
     * @return the object or the defaultValue if not found
     */
    String getStringValue(String name, String spaceName, String defaultValue);
    /**
     * set a Space with a name which is a string
     *
     * @param name the name of the object
     * @param spaceName
     * @param value the new value of the object
     */
    void setValue(String spaceName, String name, Object value);
}
