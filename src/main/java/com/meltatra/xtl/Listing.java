package com.meltatra.xtl;

/**
 * Listing is a space- like interface that adds a method called next().  When you move the Space reference, you get to the next element in the listing.  Creating multiple references and calling next() on each gives you the next element for each reference and so on.<P>
 *
 * All objects of class Listing <b>are</b> Space's.<P>
 * When you call next(), you ask for the next item in the listing.  Prior to the call, the current item in the listing is not defined.<P>
 *
 * Listable resources are written in an XTL file in the following manner:<BR>
 * <code>[[("&lt;resource-name&gt;".getListing())]]</code><P>
 *
 * A Listing is constructed using any interface object that returns a Listing.  The method is to call <code>getListing(name)</code>.
 * The notion that a Listing can be extracted from any of these objects is called "Listable".
 *
 * <h4>Example:</h4>
 *
 * For example, say you have the query:<br>
 * <code>SELECT * FROM SYSTEM where id=section</code> That is, where
 * the id column is the same as the value of the section column.  You
 * get a listing:
 *
 * <PRE>
 * System   Section  Timestamp
 * ======   =======  =========
 * Alpha     gamma   0238343833
 * Zulu      theta   1231231231
 * </PRE>
 *
 * this listing represents a sequence of rows of a subset of a table.
 * The next() call takes a named Listing and moves it to the
 * next row of the table/selection.  Given our example above:
 *
 * <PRE>
 * <b>Listing Name</b>    System      Section         Timestamp
 * ============    ======      =======         =========
 * <font color=red>qry                <i>&lt;empty&gt;</i></font> 
 * "System"         <i>&lt;empty&gt;</i> 
 * "Section"        <i>&lt;empty&gt;</i> 
 * "Timestamp"      <i>&lt;empty&gt;</i> 
 * 
 * [[<font color=red>qry.next()%]]</font>
 * <font color=red>qry                Alpha</font> 
 * "System"         Alpha <i>(current row)</i>
 * "Section"        gamma
 * "Timestamp"      0238343833
 * 
 * [[<font color=red>qry.next()%]]</font>
 * <font color=red>qry                Zulu</font> 
 * "System"         Zulu <i>(current row)</i>
 * "Section"        theta
 * "Timestamp"      1231231231
 * 
 * [[<font color=red>qry.next()%]]</font>
 * <font color=red>qry                <i>&lt;empty&gt;</i></font> 
 * "System"         <i>&lt;empty&gt;</i>
 * "Section"        <i>&lt;empty&gt;</i>
 * "Timestamp"      <i>&lt;empty&gt;</i> 
 * </PRE>
 *
 */
public interface Listing extends Space {
    /**
     * next updates the current position in a listing.  When
     * next() returns true, there is another row, else there
     * isn't.  Two or more references canbe
     * independently advanced to get two positions in one
     * listing.
     *
     * @return boolean false when there are no more elements in the
     * listing.
     */
    boolean next();
}
