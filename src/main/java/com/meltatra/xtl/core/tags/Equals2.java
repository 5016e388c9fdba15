/*
 * Compares the 'value' and 'value2' attributes or, when 'defined' is given, only checks whether
 * 'value' is present and non-empty.
 */
package com.meltatra.xtl.core.tags;

import com.meltatra.xtl.Spaces;
import com.meltatra.xtl.Trace;
import com.meltatra.xtl.XTL;
import com.meltatra.xtl.dom.XTLElement;

import org.w3c.dom.Element;

/**
 * Implements a comparison of attribute values.
 * 
 * <pre><code>
 * &lt;xtl:equals value="$(varname)" value2="userName"&gt;
 * </code>
 * 
 * Returns true if 'value' is equal to 'value2' (ignoring case unless 'cis'
 * is not 'yes'); false if 'value' is missing.
 * <p>
 * 
 * With 'defined', just checks whether the value is present and non-empty.
 * With defined="no" this returns true if the value is missing or empty:
 * <pre><code>
 * &lt;xtl:equals value=&quot;$(varname)&quot; defined=&quot;no&quot;&gt;
 * </code>
 * 
 * With any other 'defined' this returns true if the value is present and
 * not empty:
 * <pre><code>
 * &lt;xtl:equals value=&quot;$(varname)&quot; defined=&quot;yes&quot;&gt;
 * </code>
 * 
 */
public class Equals2 extends XTLElement {

	/**
	* Evaluate the comparison.
	* @return the result of the comparison.
	*/
	public boolean eval(Spaces spaces, com.meltatra.dom.Document newDoc, Element current) {
	    String p = (current != null) ? current.getNodeName() : "null";
		try {
			String value = getNamedParam("value", spaces, null);
			String value2 = getNamedParam("value2", spaces, null);
			String defined = getNamedParam("defined", spaces, null);
			String cis = getNamedParam("cis", spaces, "yes");

			if (XTL.isTracing) {
				XTL.trace(Trace.EVAL, getTagName() + "[" + p + "]"
				+" value='" + value + "', value2='"+value2+"', ignoreCase: " + cis
					+", defined: " +defined);
			}
			// defined takes precedence, and value2 is then ignored. defined="no" is true for a
			// missing or empty value; any other setting, not just "yes", is true for a non-empty
			// one.
			if (defined != null) {
			    if (value == null || value.length() == 0) {
				return defined.equals("no"); 
			    } else {
				return !defined.equals("no");
			    }
			} 
			// A missing value fails. A missing value2 with a present value also fails, because
			// both comparisons return false for null.
			if (value == null) {
			    return false;
			} 
			// Only the exact value "yes", the default, makes the comparison ignore case.
			if (cis.equals("yes")) {
		    	return value.equalsIgnoreCase(value2);
			} else {
		    	return value.equals(value2);
			}

	    } catch (Exception ex) {
			XTL.log(ex, getTagName() + "[" + p + "]");
			return false;
	    }
	}

}
