/*
 * Compares two strings, or tests that one string is present and non-empty, and returns the outcome
 * for conditional tags. The first string comes from a space lookup (id and name), a named-string
 * lookup (name only), the 'value' attribute, or the text output of the first child. The second
 * comes from id2/name2, then 'value', then the next unused child. Child text is captured in
 * scratch AttrValueElements with all whitespace removed. When a needed child is missing, only one
 * string takes part and the test becomes an existence check.
 */
package com.meltatra.xtl.core.tags;

import com.meltatra.xtl.Spaces;
import com.meltatra.xtl.Tag;
import com.meltatra.xtl.Trace;
import com.meltatra.xtl.XTL;
import com.meltatra.xtl.dom.XTLElement;

import org.w3c.dom.Element;

/**
 * Implements XTL 'equals' element and XTL command directive.
 * The element version is as follows:
 * <pre><code>
 * &lt;xtl:equals&gt;
 *  &lt;xtl:text name="text to compare"/&gt;
 * &lt;/xtl:equals&gt;
 * </code>
 * 
 * The attribute version is as follows:
 * 
 * <pre><code>
 * &lt;xtl:equals name="xml.root.rootTag.elemTag:1.text" 
 *             value="text to compare"&gt;
 * </code>
 * 
 *  Return true if value at 'name' is equal to the 'value'.
 * 
 * In the full version, you can get the values of the expected and the
 * actual values of the comparison from sets instead of the name attributes:
 * 
 * <pre><code>
 * &lt;xtl:equals name="$(varname)" name2="userName"&gt;
 * </code>
 * 
 * or
 * 
 * <pre><code>
 * &lt;xtl:equals value="$(varname)" name2="userName"&gt;
 * </code>
 * 
 * or
 * 
 * <pre><code>
 * &lt;xtl:equals id="value" name="test"  id2="arg" name2="testArg"&gt;
 * </code>
 * 
 *
 */
public class Equals extends XTLElement {

	/**
	* Evaluate the comparison.
	* @return true if the strings are equal, or if only one string is given
	* and it is present and non-empty.
	*/
	public boolean eval(Spaces spaces, com.meltatra.dom.Document newDoc, Element current) {
	    String p = (current != null) ? current.getNodeName() : "null";
		try {
			String id = getNamedParam("id", spaces, null);
			String name = getNamedParam("name", spaces, null);
			String id2 = getNamedParam("id2", spaces, null);
			String name2 = getNamedParam("name2", spaces, null);
			String value = getNamedParam("value", spaces, null);
			// Case is ignored only when cis is exactly "yes", the default; "YES" compares
			// case-sensitively.
			String cis = getNamedParam("cis", spaces, "yes");
			if (XTL.isTracing) {
				XTL.trace(Trace.EVAL, getTagName() + "[" + p + "]"
				+" id=" + id + ", name=" + name + ", id2=" + id2 + ", name2=" + name2 
				+ ", value='" + value + "', case=" + cis);
			}

			String s1 = null;
			String s2 = null;
			// c counts the children already consumed, so the second string reads the child after
			// the one used for the first.
			int c = 0;
			boolean twoStrings = true;

			// PART 1: Get the first string
			if (id == null && name == null) {
				// There's no id/name to got get value. 
				if (value == null) {
					// No id/name and no value. Look for evaluation of a child
					// tag of some type. So here we create the object which
					// receives the string value of the first string's values,
					// so we know what we're getting. It doesn't contain actual
					// XML elements, it's just text.
					AttrValueElement s1Elem = new AttrValueElement();
					s1Elem.init(newDoc, "xtl:eqlvalue1");
					// Now lets see if it has any children
					if (children != null && children.size() > c) {
						// Walk through children, getting the first
						((Tag)children.elementAt(c)).eval(spaces, newDoc, s1Elem);
						// Increment child count so we don't walk from the
						// beginning for the 2nd string.
						c++;
						// stuff the string value into s1
						s1 = s1Elem.getNodeValue(false);
					} else {
						// only one string defined so just check if it exists
						twoStrings = false;
					}
				} else { // value exists so put it in s1 and we'll compare against
					// it later
					s1 = value;
				}
			} else {
				// We have an id/name, so get it directly
				if (id != null) {
					// id names the space and name the key within it.
					s1 = spaces.getStringValue(id, name, null);
				} else {
					s1 = getNamedString(name, spaces, null);
				}
				if (XTL.isTracing) {
					XTL.trace(Trace.EVAL_DETAIL, getTagName() + "[" + p + "]"
					+" s1='" + s1 + "' from " + id + "[" +name+"]");		
				}
			} 

			// PART 2: Get the second string
			if (id2 == null && name2 == null) {
				// There's no id2/name2 to got get value. 
				if (value == null || (id == null && name == null)) {
					// No id2/name2 and either no value, or the value was
					// already used as the first string.
					// Look for evaluation of a child tag of some type. 
					// So here we create the object which receives the string value
					// of the second string. It doesn't contain actual
					// XML elements, it's just text. 
					AttrValueElement s2Elem = new AttrValueElement();
					// This branch also runs when there is no id or name but there is a value,
					// which already went into s1. For example, value="admin" with one child
					// compares "admin" with that child's text.
					s2Elem.init(newDoc, "xtl:eqlvalue2");
					// Now lets see if it has any children
					if (children != null && children.size() > c) {
						// Evaluate the next child
						((Tag)children.elementAt(c)).eval(spaces, newDoc, s2Elem);
						// and grab its value
						s2 = s2Elem.getNodeValue(false);
					} else {
						// only one string defined so just check if it exists
						twoStrings = false;
					}
				} else { 
					// Reached only when id or name gave s1, so value supplies the other side:
					// name="user" value="bob" compares the looked-up string with "bob".
					if (value != null) {
						// value exists so put it in s2 and we'll compare it
						// with s1.
						s2 = value;
					}
				}	
			} else { 
				// We have an id2/name2, so get it directly
				if (id2 != null) {
					s2 = spaces.getStringValue(id2, name2, null);
				} else {
					s2 = getNamedString(name2, spaces, null);
				}
				if (XTL.isTracing) {
					XTL.trace(Trace.EVAL_DETAIL, getTagName() + "[" + p + "]"
					+" s2='" + s2 + "' from " + id2 + "[" +name2+"]");		
				}
			}

		
		// PART 3: We have two strings
		if (XTL.isTracing) {
			XTL.trace(Trace.EVAL, getTagName() + "[" + p + "]"
			+" s1='" + s1 + "', s2='" + s2 + "'");			
		}
		// A missing first string always fails, and an empty one fails when there is nothing to
		// compare it with.
		if (s1 == null || (s1.length() == 0 && s2 == null)) {
			// String was not present, they're not equal
			if (XTL.isTracing) {
				XTL.trace(Trace.EVAL_DETAIL2, getTagName() + "[" + p + "]"
				+" RETURNS FALSE Empty Not Present");			
			}
			return false;
		} 		
		// twoStrings is cleared only when a needed child was absent. If an id2/name2 lookup
		// returned null, twoStrings stays set and the comparison below yields false. For example,
		// name="user" with no children leaves s2 without a source, so the result is true only when
		// the lookup gives a non-empty string.
		if (twoStrings || s2 != null) {
			// we have two strings to compare
			boolean b;
			if (cis.equals("yes")) {
				b = s1.equalsIgnoreCase(s2);
				if (XTL.isTracing) {
						XTL.trace(Trace.EVAL_DETAIL2, getTagName() + "[" + p + "]"
				+ " RETURNS CIS " + b);			
				}
			} else {
				b = s1.equals(s2);
				if (XTL.isTracing) {
					XTL.trace(Trace.EVAL_DETAIL2, getTagName() + "[" + p + "]"
					+ " RETURNS " + b);			
				}
			}
			return b;
		} else {
			if (XTL.isTracing) {
				XTL.trace(Trace.EVAL_DETAIL2, getTagName() + "[" + p + "]"		
					+ " RETURNS TRUE Present and Non empty");			
			}
			// s1 is non-null and non-empty here, because the check above ruled out an empty s1
			// with no s2.
			return true;
		}
	} catch (Exception ex) {
	    // Exceptions are logged and count as not equal.
	    XTL.log(ex, getTagName() + "[" + p + "]");
		return false;
	}
    }
}
