/*
 * Holds a set of trace categories as a bit mask in which each category is a power of two. The bit
 * position of each named category equals the index of its name in level2name. parseLevels splits a
 * textual spec such as "EVAL|DEBUG" into names, getLevel turns each name into its bit, and
 * setLevels ORs the bits into levels; getNames maps the mask back to names. The no-argument
 * constructor reads both the spec and the global tracing switch from XTL properties.
 */
package com.meltatra.xtl;

import java.util.Enumeration;
import java.util.Vector;

/**
 * <P>
 * The Trace object contains trace levels used to control the
 * output of the XTL Tracing feature.  It provides data and methods
 * in order to initialize and use the Tracing feature.<P>
 * There are a number of multi-bit levels that can be added together to
 * indicate the levels of tracing that are desired.<P>
 * When a message is "traced" to the tracing log, the level of the
 * output is supplied.  Based on its value, a message may or may not be
 * traced.<P>
 */
public class Trace {
    /**
     * GENERIC does tracing for generic events
     */
    public final static int GENERIC          =1;
    /**
     * GENERIC_DETAIL does tracing for generic events
     */
    public final static int GENERIC_DETAIL   =2;

    /**
     * PARSER does tracing for parser events
     */
    public final static int PARSER           =4;
    /**
     * PARSER_DETAIL does tracing for parser events
     */
    public final static int PARSER_DETAIL    =8;
    /**
     * EVAL does tracing for evaluation events
     */
    public final static int EVAL             =16;
    /**
     * EVAL_DETAIL does tracing for evaluation events
     */
    public final static int EVAL_DETAIL      =32;
    /**
     * DEBUG does tracing for debug messages and events
     */
    public final static int DEBUG            =64;
    /**
     * DEBUG_DETAIL does tracing for debug messages and events
     */
    public final static int DEBUG_DETAIL     =128;
    /**
     * EVAL_DETAIL2 does tracing for various evaluation detail 2
     * messages
     */
    public final static int EVAL_DETAIL2     =256;
    /**
     * NAME_DETAIL does tracing for string and name processing
     * details
     */
    public final static int NAME_DETAIL      =512;
    /**
     * PROPS trace for Properties
     */
    public final static int PROPS            =1024;
    /**
     * PROPS_DETAIL trace for Property modifications
     */
    public final static int PROPS_DETAIL     =2048;
    /**
     * PROPS_DETAIL2 trace for SetValue(), GetValue() for properties
     */
    public final static int PROPS_DETAIL2    =4096;
    /**
     * HTML_DETAIL trace for what is generating the HTML output
     */
    public final static int HTML_DETAIL      =8192;
    /**
     * LDAP_TAG trace
     */
    public final static int LDAP            =16384;
    /**
     * ALL all trace messages
     */
    public final static int ALL             =32767;

    /**
     * init does nothing.
     */

    public static void init() { }

    /**
     * Order matters because getLevel returns 1<<index. GENERIC at 0 gives 1 and LDAP at 14 gives
     * 16384, matching the constants, so adding or reordering names here shifts those bits.
     */
    protected static Vector level2name=new Vector();

    static {
        level2name.addElement("GENERIC");
        level2name.addElement("GENERIC_DETAIL");
        level2name.addElement("PARSER");
        level2name.addElement("PARSER_DETAIL");
        level2name.addElement("EVAL");
        level2name.addElement("EVAL_DETAIL");
        level2name.addElement("DEBUG");
        level2name.addElement("DEBUG_DETAIL");
        level2name.addElement("EVAL_DETAIL2");
        level2name.addElement("NAME_DETAIL");
        level2name.addElement("PROPS");
        level2name.addElement("PROPS_DETAIL");
        level2name.addElement("PROPS_DETAIL2");
        level2name.addElement("HTML_DETAIL");
        level2name.addElement("LDAP");
    }

    /**
     * The levels holds a bit-wise 'or' of levels
     */
    protected int levels=0;
    /**
     * Create a Trace object with the levels and tracing switch
     * taken from the XTL properties
     */

    public Trace() {
	// With the property absent, parseLevels returns null and setLevels leaves levels at 0.
	String levelSpec= XTL.getXtlProperty("com.meltatra.xtl.trace",
                                             null);
	setLevels(parseLevels(levelSpec));
        String isT= XTL.getXtlProperty("com.meltatra.xtl.istracing",
				       null);
        // The global switch changes only when the property is present; any value other than "true"
        // turns tracing off.
        if (isT!= null)
            XTL.setIsTracing(isT.equals("true"));
    }
    /**
     * Create a Trace object with a String describing the levels
     * @param levelSpec the set of levels
     */
    public Trace(String levelSpec) {
	// A null spec leaves levels at its initial 0.
	setLevels(parseLevels(levelSpec));
    }

    /**
     * parse a string specifying trace levels into a set of levels.
     *
     * @param levelSpec the textual representation of desired trace levels, separated by '|'
     * @return Vector the desired levels
     */
    protected Vector parseLevels(String levelSpec) {
	if (levelSpec!= null) {
	    Vector result= new Vector();
	    // i marks the next bar and j the start of the current piece. For example, " EVAL ||DEBUG"
	    // yields ["EVAL", "DEBUG"], because pieces are trimmed and empty ones are skipped.
	    int i= levelSpec.indexOf('|');
	    int j= 0;
	    String s= "";
	    while (i>=0) {
		s= levelSpec.substring(j,i).trim();
		if (!s.equals(""))
		    result.addElement(s);
		j= i+1;
		i= levelSpec.indexOf('|',j);
	    }
	    // The text after the last bar, or the whole spec when there is no bar, is handled here.
	    s= levelSpec.substring(j).trim();
	    if (!s.equals(""))
		result.addElement(s);
	    return result;
	}
	// Null rather than an empty Vector signals that no spec was given, which setLevels treats as
	// leaving levels unchanged.
	return null;
    }
    /**
     * set the trace levels; null leaves them unchanged
     * @param lvls as a Vector of textual trace levels
     */
    protected void setLevels(Vector lvls) {
	if (lvls!= null) {
	    Enumeration e= lvls.elements();
	    int x= 0;
	    while (e.hasMoreElements()) {
		// Unknown names contribute 0 through getLevel. For example, "PARSER|EVAL|FOO" gives 4|16|0
		// = 20.
		x|= getLevel((String)e.nextElement());
	    }
	    // The mask is replaced, not merged, so an empty spec such as "" or "|" clears levels to 0.
	    levels= x;
	}
    }
    /**
     * set the trace levels
     * @param lvls as a string of textual trace levels
     */
    public void setLevels(String lvls) {
	if (lvls!= null) {
	    setLevels(parseLevels(lvls));
	}
    }
    /**
     * get the trace levels bitwise or'ed together
     * @return int 'or' of all levels
     */
    public int getLevels() {
	return levels;
    }
    /**
     * get the trace level name for a given number
     *
     * @param number that is the trace level value we want a name for
     * @return String of the trace level suitable for printing
     */
    public String getName(int number) {
	// Only single-bit values match a case; a combined mask such as 20 falls to default and returns
	// "".
	switch (number) {
	case(GENERIC):
	    return "GEN";
	case(GENERIC_DETAIL):
	    return "GEND";
	case(PARSER):
	    return "PRS";
	case(PARSER_DETAIL):
	    return "PRSD";
	case(EVAL):
	    return "EVL";
	case(EVAL_DETAIL):
	    return "EVLD";
	case(DEBUG):
	    return "DBG";
	case(DEBUG_DETAIL):
	    return "DBGD";
	case(EVAL_DETAIL2):
	    return "EVL2";
	case(NAME_DETAIL):
	    return "NAME";
	case(PROPS):
	    return "PRP";
	case(PROPS_DETAIL):
	    return "PRPD";
	case(PROPS_DETAIL2):
	    return "PRP2";
	case(HTML_DETAIL):
	    return "HTML";
	case(LDAP):
	    return "LDAP";
	default:
	    return "";
	}
    }
    /**
     * get names of all trace levels we are currently tracing for
     *
     * @return Vector of names (Strings) of tracing levels that
     * are currently being traced.
     */
    public Vector getNames() {
	Vector result= new Vector();
	Enumeration e= level2name.elements();
	// Names are visited in bit order, so the result lists active categories from the lowest bit
	// up.
	while (e.hasMoreElements()) {
	    String name= (String)e.nextElement();
	    int level= getLevel(name);
	    if ((level & levels)!= 0)
		result.addElement(name);
	}
	return result;
    }
    /**
     * get the value of the named trace level
     *
     * @param name as the name that is the trace level we want a value
     * for
     * @return int the value of the trace level
     */
    public int getLevel(String name) {
	// "ALL" has no entry in level2name, so it is matched here and returns the ALL constant
	// directly.
	if (name.equals("ALL"))
	    return ALL;
	int level= level2name.indexOf(name);
	if (level >= 0) {
	    // For example, "EVAL" sits at index 4 and gives 1<<4 = 16, the value of EVAL.
	    return 1 << level;
	}
	else
	    return 0;
    }
}
