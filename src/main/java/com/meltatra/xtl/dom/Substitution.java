/*
 * Parses a template string into a tree of substitution parts and evaluates that tree against a
 * Spaces variable store. makeSubstitution builds an outermost instance whose parse loop calls
 * nextSubstDelim to find the nearest delimiter. It appends the text between delimiters to the id,
 * name or default vector, and recurses into a new nested instance at each opening enclosure. eval
 * walks the same tree, concatenating strings with the results of nested instances. The enclosure
 * strings are static and shared by every instance, so setCurlyEnclosures changes how later parse
 * and eval calls behave.
 */
package com.meltatra.xtl.dom;

import com.meltatra.xtl.Spaces;
import com.meltatra.xtl.Trace;
import com.meltatra.xtl.XTL;

import java.io.Serializable;
import java.util.Vector;

// ======================================================================
// CLASS Substitution
// ======================================================================
/**
 * A class to wrap a substitution variable
 *
 */

public class Substitution implements Serializable
{

    /**
     * Values that nextSubstDelim stores in delimType, telling parse which delimiter it has just
     * passed.
     */
    static final int DT_OPEN   = 0;
    static final int DT_BAR    = 1;
    static final int DT_CLOSE  = 2;
    static final int DT_SQUARE = 3;
    static final int DT_SHARP  = 4;

    /**
     * Sentinel meaning a delimiter does not occur past the current offset; nextSubstDelim also
     * uses bigInt-1 for delimiters the outermost instance ignores, and treats any position of
     * bigInt-1 or more as absent.
     */
    final static int bigInt = 32000;

    final static String openDollar    = "$(";
    final static String closeDollar   = ")$";
    final static String openCurly     = "{";
    final static String closeCurly    = "}";
    final static String barDelimiter  = "|";
    final static String sharpDelimiter   = "#";
    final static int    barDelimLength = barDelimiter.length();
    final static String squareOpen     = "[";
    final static int    squareDelimLength = 1;
    final static int    sharpDelimLength = 1;
    /**
     * Mutable static state: setCurlyEnclosures swaps these together with their lengths, which
     * parse uses to cut the delimiter off the preceding text.
     */
    static String  openEnclosure    = openCurly;
    static int     openDelimLength  = openEnclosure.length();
    static String  closeEnclosure   = closeCurly;
    static int     closeDelimLength = closeEnclosure.length();

    public static void setCurlyEnclosures(boolean flag)
    {
	if (flag) 
	{
	    openEnclosure   = openCurly;
	    openDelimLength = openEnclosure.length();
	    closeEnclosure  = closeCurly;
	    closeDelimLength = closeEnclosure.length();
	}
	else
	{
	    openEnclosure   = openDollar;
	    openDelimLength = openEnclosure.length();
	    closeEnclosure  = closeDollar;
	    closeDelimLength = closeEnclosure.length();
	}
    }

    /**
     * Returns null for null or empty input, for input with no enclosure (the whole string ends up
     * as one plain name), and when parsing throws; otherwise it returns the parsed outermost
     * instance.
     */
    public static Substitution makeSubstitution(String content)
    {
	try {
	    if (content == null || content.length() == 0)
		return null;
	    else {
		Substitution se = new Substitution();
		// The escaped flag only turns on the backslash check in nextSubstDelim; the backslash
		// itself stays in the parsed text.
		if (content.indexOf('\\') != -1) // quick check if needed
		    se.escaped = true;
		se.parse(content);
		if (content.equals(se.name.firstElement())) // if the whole string was parsed as a plain name
		    return null;                            // then we do not treat this as a Substitution
		else
		    return se;
	    }
	} catch (Exception e) {
	    XTL.log("Substitution Exception for '" + content + "' = " + e);
	    e.printStackTrace();
	}
	
	return null;
    }

    boolean    escaped = false;
    /**
     * The id, name and deflt vectors each hold String pieces and nested Substitution objects in
     * source order, and eval concatenates them; deflt stays null until a '#' is parsed.
     */
    Vector     id      = new Vector(0);
    Vector     name    = new Vector(1);
    Vector     deflt   = null;
    int        delimType  = -1;
    /**
     * Cached delimiter positions from the last search; they start at 0 so the first call looks for
     * all of them, and once one is bigInt it is never searched again, which holds because offsets
     * only grow.
     */
    int        openPos   = 0;
    int        barPos    = 0;
    int        closePos  = 0;
    int        squarePos = 0;
    int        sharpPos = 0;
    /**
     * True only for an instance made by the no-arg constructor; nested instances come from the
     * copy constructor, which copies only escaped.
     */
    boolean    outerMost = false;
    boolean    parsingDefault = false;
    
    public Substitution() 
    { 
	outerMost = true;
    }

    public Substitution(Substitution se)
     { 
	 escaped = se.escaped; 
     }

    /**
     * Finds the nearest delimiter at or after offset, sets delimType and returns the index just
     * past it, or -1 if none remains. Example with curly enclosures, content "{a}" and offset 1 in
     * a nested instance: '{' is not found, so openPos becomes bigInt; '}' is at 2, so DT_CLOSE is
     * set and 3 is returned.
     */
    public int nextSubstDelim(String content, int offset)
    {
	if (content == null || content.length() == 0) return -1;

	while (true) {
	    if (openPos != bigInt)
	    {
		openPos = content.indexOf(openEnclosure, offset); // exp {
		if (openPos == -1) openPos = bigInt;
	    }
	    
	    if (barPos != bigInt)
	    {
		// In the outermost instance a found bar, '[' or '#' is pushed to bigInt-1, so it loses to
		// any real enclosure and the outer level splits only on enclosures.
		barPos = content.indexOf(barDelimiter, offset); // exp |
		if (barPos == -1) barPos = bigInt;
		else if (outerMost) barPos = bigInt - 1; // other big part is default
	    }
	    
	    if (closePos != bigInt)
	    {
		closePos = content.indexOf(closeEnclosure, offset); // exp }
		if (closePos == -1) closePos = bigInt;
	    }

	    if (squarePos != bigInt)
	    {
		squarePos = content.indexOf(squareOpen, offset); // exp [
		if (squarePos == -1) squarePos = bigInt;
		else if (outerMost) squarePos = bigInt - 1; // other big part is default
	    }

	    if (sharpPos != bigInt)
	    {
		sharpPos = content.indexOf(sharpDelimiter, offset); // exp #
		if (sharpPos == -1) sharpPos = bigInt;
		else if (outerMost) sharpPos = bigInt - 1; // other big part is default
	    }

	    if (openPos+1 >= bigInt && closePos+1 >= bigInt && barPos+1 >= bigInt && squarePos+1 >= bigInt
		&& sharpPos+1 >= bigInt)	
	    { // all missing - -1 returned ok since offset for Substitution 
		return -1;	
	    }
	    
	    if (openPos < barPos   && openPos < closePos && openPos < squarePos && openPos < sharpPos) // if it is an open delim
	    {
		// A delimiter preceded by a backslash is skipped by searching again from just past it.
		if (escaped && openPos != 0 && content.charAt(openPos-1) == '\\') {
		    offset = openPos+1; continue;
		}
		delimType = DT_OPEN;
		return openPos + openDelimLength;
	    }
	    
	    if (closePos < barPos  && closePos < openPos && closePos < squarePos && closePos < sharpPos) // if it is a close delim
	    {
		if (escaped && closePos != 0 && content.charAt(closePos-1) == '\\') 
		{
		    offset = closePos+1; continue;
		}
		delimType = DT_CLOSE;
		return closePos + closeDelimLength;
	    }
	    
	    if (barPos  < closePos && barPos  < openPos && barPos  < squarePos && barPos < sharpPos)  // if it is a bar delim
	    {
		if (escaped && barPos != 0 && content.charAt(barPos-1) == '\\') {
		    offset = barPos+1; continue;
		}
		delimType = DT_BAR;
		return barPos + barDelimLength;
	    }

	    if (squarePos  < closePos && squarePos < openPos && squarePos < barPos && squarePos < sharpPos)  // if it is a open square delim
	    {
		if (escaped && squarePos != 0 && content.charAt(squarePos-1) == '\\') {
		    offset = squarePos+1; continue;
		}
		delimType = DT_SQUARE;
		return squarePos + squareDelimLength;
	    }

	    if (sharpPos  < closePos && sharpPos < openPos && sharpPos < barPos && sharpPos < squarePos)  // if it is a # delim
	    {
		if (escaped && sharpPos != 0 && content.charAt(sharpPos-1) == '\\') {
		    offset = sharpPos+1; continue;
		}
		delimType = DT_SHARP;
		return sharpPos + sharpDelimLength;
	    }
	}
    }
    
    int parse(String content)
    {
	return parse(content, 0);
    }

    /**
     * Consumes content from offset and returns the index just past this level's closing enclosure,
     * or the content length when no delimiter is left. Example "{conf|host#localhost}": the outer
     * level sees '{' at 0 and hands offset 1 to a nested instance, which stores id [conf], name
     * [host] and deflt [localhost], then returns 21 at the '}'; the outer name then holds only
     * that nested instance.
     */
    int parse(String content, int offset)
    {
	if (offset > content.length() - 1)
	    return offset;
	
	if (XTL.isTracing)
	    XTL.trace(Trace.PARSER_DETAIL, "Substitution.parse substring = " + content.substring(offset));
	while (offset <= content.length()-1)
	{	
	    int rest = nextSubstDelim(content, offset);

	    if (XTL.isTracing) 
	    {
		XTL.trace(Trace.PARSER_DETAIL, "Substitution.parse: Next delim for " + content.substring(offset)+ ": " + delimType);
		XTL.trace(Trace.PARSER_DETAIL, "Substitution.parse: Next delim rest: " 
		    + (rest == -1 ? "ABSENT" : rest >= content.length() ? "END" : content.substring(rest)));
	    }
	    // With no delimiter left, the tail becomes the final piece of the current part.
	    if (rest == -1)
	    {    
		if (parsingDefault)
		    deflt.addElement( content.substring(offset) );
		else
		    name.addElement( content.substring(offset) );
		return content.length();
	    }

	    if (delimType ==  DT_OPEN)
	    {    
		// Text before the enclosure is kept only when it is non-empty.
		if (rest > offset + openDelimLength) {
		    if (parsingDefault)
			deflt.addElement( content.substring(offset, rest-openDelimLength) );
		    else
			name.addElement( content.substring(offset, rest-openDelimLength) );	
		}
		if (XTL.isTracing)
		    XTL.trace(Trace.PARSER_DETAIL, "Substitution.parse: OPEN pre: " + this);

		// The nested instance inherits escaped and is not outermost, so it honours bar, '[' and
		// '#'; its return value moves this level past the nested closing enclosure.
		Substitution se = new Substitution(this);
		rest = se.parse(content, rest);	
		if (parsingDefault)
		    deflt.addElement(se);
		else
		    name.addElement(se);	
		if (XTL.isTracing)
		    XTL.trace(Trace.PARSER_DETAIL, "Substitution.parse: OPEN post: " + this);
	    }
	    else if (delimType == DT_BAR)
	    {    
		if (rest > offset+1)
		    name.addElement( content.substring(offset, rest-barDelimLength) );	
		// Everything collected in name so far becomes the id and a fresh name vector starts; text
		// before the bar goes to name even while a default is being parsed.
		id = name;
		name = new Vector(1);
		if (XTL.isTracing)
		    XTL.trace(Trace.PARSER_DETAIL, "Substitution.parse: BAR post: " + this);
	    }
	    else if (delimType == DT_CLOSE)
	    {
		String s;
		if (rest > offset+closeDelimLength)
		    s = content.substring(offset, rest-closeDelimLength);	
		else
		    s = "";	
		if (parsingDefault)
		{    
		    if (!s.equals(""))
			deflt.addElement(s);	
		}
		else
		{    
		    if (!s.equals(""))
			name.addElement(s);	
		}
		if (XTL.isTracing)
		    XTL.trace(Trace.PARSER_DETAIL, "Substitution.parse: CLOSE post: " + this);
		// A closing enclosure ends this level, and the caller resumes at rest.
		return rest;
	    }
	    else if (delimType == DT_SQUARE)
	    {    
		// Unlike the other delimiters, the '[' itself stays in the stored text, because the
		// substring ends at rest.
		if (rest > offset)
		{
		    if (parsingDefault)
			deflt.addElement( content.substring(offset, rest) );
		    else
			name.addElement( content.substring(offset, rest) );
		}
		// if id.size == 0 then default to "properties"
		if (id.size() == 0)
		{    
		    id = new Vector(1);
		    id.addElement("properties");
		    // This check reads name.elementAt(0), so name must already hold a piece when '[' is
		    // reached.
		    if (name.elementAt(0) instanceof Substitution)
		    {    // if Substitution object is simply {app-id}
			Substitution nmsub = ((Substitution)name.elementAt(0));
			if (nmsub.id.size() == 0 
			    && nmsub.name.elementAt(0) instanceof String 
			    && nmsub.name.elementAt(0).equals("app-id"))
			{    // substitute immediate app-id version as String
			    name.setElementAt("app-id",0);
			    if (XTL.isTracing)
				XTL.trace(Trace.PARSER_DETAIL, "Substitution.parse: replaced {app-id} with app-id");
			}
		    }
		}
		if (XTL.isTracing)
		    XTL.trace(Trace.PARSER_DETAIL, "Substitution.parse: SQUARE post: " + this);
	    }
	    else 
	    {
		if (rest > offset+1)
		    name.addElement( content.substring(offset, rest-sharpDelimLength) );	
		// After '#', later pieces go to deflt instead of name until the closing enclosure.
		parsingDefault = true;
		deflt = new Vector(1);
		if (XTL.isTracing)
		    XTL.trace(Trace.PARSER_DETAIL, "Substitution.parse: SHARP post: " + this);
	    }
	    offset = rest;
	}
	return offset;
    }

    //
    // Evaluates the id, name and default parts. Each part is built by
    // concatenating the non-null values of its elements; a nested
    // Substitution element is evaluated first and its result is used.
    //

    String eval(Spaces s)
    {
	String result = null, file_name = null, file_subst = null, defaultStr = null;
	for (int i=0; i <id.size(); i++)
	{
	    Object ox = id.elementAt(i);
	    String sx = (ox instanceof Substitution) ? ((Substitution)ox).eval(s) : (String)ox;
	    if (file_subst == null) {
		  if (sx != null) file_subst = sx;
	      }
	      else {
		  if (sx != null) file_subst += sx;
	      }
	}
	// Pieces that evaluate to null are skipped, and a part whose pieces are all null or absent
	// becomes "".
	if (file_subst == null) file_subst = "";

	for (int i=0; i <name.size(); i++)
	{
	    Object ox = name.elementAt(i);
	    String sx = (ox instanceof Substitution) ? ((Substitution)ox).eval(s) : (String)ox;
	    if (file_name == null) {
		  if (sx != null) file_name = sx;
	      }
	      else {
		  if (sx != null) file_name += sx;
	      }
	}
	if (file_name == null) file_name = "";
	
	// default
	if (deflt == null)
		defaultStr = "";
	else if (deflt.size () != 0) {
	    // A null deflt (no '#') gives an empty default, and an empty deflt, as in "{a#}", falls
	    // back to the name itself. Otherwise the pieces are joined, and defaultStr stays null if
	    // every piece evaluates to null.
	    for (int i=0; i <deflt.size(); i++)
	    {
		Object ox = deflt.elementAt(i);
		String sx = (ox instanceof Substitution) ? ((Substitution)ox).eval(s) : (String)ox;
		if (defaultStr == null) {
		    if (sx != null) defaultStr = sx;
		}
		  else {
		    if (sx != null) defaultStr += sx;
		}
	    }
	}
	else 
    	defaultStr = file_name;

	// The outermost level returns its joined text with nested values already substituted. Without
	// Spaces, a nested part is rendered back as enclosure text with a bar, such as "{conf|host}"
	// for the earlier example, or "{|host}" when the id is empty. Otherwise an empty id looks the
	// name up through XTL.getNamedString, and a non-empty id through s.getStringValue.
	if (outerMost)
	    result = file_name;
	else if (s == null)
	    result = openEnclosure + file_subst + barDelimiter + file_name + closeEnclosure;
	else if (file_subst.equals(""))
	    result = XTL.getNamedString(file_name, s, defaultStr); 
	else
	    result = s.getStringValue(file_subst, file_name, defaultStr);

	if (XTL.isTracing)
	    XTL.trace(Trace.NAME_DETAIL,"Substitution.eval: "+(outerMost ? "OUTER - " : "")+"idStr='"+file_subst+"' nameStr='"+file_name+"' defaultStr='"+defaultStr+"'  ==> '"+result+"'");
	return result;
    }
    
    public String toString()
    {
	return "<esc="+escaped+": id="+id+", nm="+name+", df="+deflt+">";
    }

    // Test rig: parses and evaluates the literal string given as first argument
    public static void main(String[] args)
    {
	if (args.length < 1) {
	    System.out.println("Usage: java com.meltatra.xtl.dom.Substitution <expression>");
	    System.exit(-1);
	}
	Trace tracer = new Trace();
	tracer.setLevels("EVAL|EVAL_DETAIL|EVAL_DETAIL2|PARSER_DETAIL|NAME_DETAIL");
	XTL.setTracer(tracer);
	setCurlyEnclosures(true);
	Substitution se =  Substitution.makeSubstitution(args[0]);	
	
	System.out.println("\nPARSE of "+args[0]+":  "+se+"\n");
	// Evaluating with null Spaces prints nested parts back as enclosure text instead of looking
	// them up.
	if (se != null)
 	    System.out.println("\nEVAL: "+se.eval(null)); 
    }

}
