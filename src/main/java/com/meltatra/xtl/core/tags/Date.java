/*
 * Writes the current time as a text node at the current output element. It uses a medium
 * date-and-time style for the chosen locale, or an explicit SimpleDateFormat pattern when one is
 * given.
 */
package com.meltatra.xtl.core.tags;

import com.meltatra.xtl.Spaces;
import com.meltatra.xtl.Trace;
import com.meltatra.xtl.XTL;
import com.meltatra.xtl.dom.XTLElement;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Locale;

import org.w3c.dom.Element;

/**
 * Implements XTL 'date' element: <xtl:date...> := <xtl:element> <br>
 * Outputs current time formatted acc. to parameter. If 'format' is supplied, it
 * must be in the usual date format for Java date formatter.  If format is not
 * supplied, the default format acc. to 'lang' and 'country' will be used.  If
 * 'lang' is missing also, the default local info will be used.  If <b>just</b>
 * 'lang' (but not 'format') is specified, it should specify two letter name of
 * a language like "en" etc. If 'lang' AND 'country' are present, 'lang' should
 * be a lower case 2 letter ISO name acc. to ISO-639 whereas 'country' should be
 * a upper case 2 letter ISO name acc. to ISO-3166.  All resulting values
 * (lang/country/format) are passed to Locale.<br>
 * Normally this is supplied in one of these forms:
 * <xtl:date/>
 * <xtl:date format="  " />
 * <xtl:date lang="en"/>
 * <xtl:date lang="en" country="US"/>
 * <xtl:date lang="en" country="CA" format="MM/dd"/> and is rendered depending on the
 * parameters.
 * 
 * 
 */
public class Date extends XTLElement {

    public Date() {
        super();
    }


    /**
     * Evaluate formatter.
     * 
     * @return true always.
     */
    public boolean eval(Spaces spaces, com.meltatra.dom.Document newDoc,
            Element current) {
        String p = (current != null) ? current.getNodeName() : "null";
        try {
            String format = getNamedParam("format", spaces, null);
	    String lang = getNamedParam("lang", spaces, null);
	    // Country defaults to empty, so lang alone builds a language-only locale. A country given
	    // without lang is ignored, because the default locale is used then.
	    String country = getNamedParam("country", spaces, "");
	    if (XTL.isTracing) {
		XTL.trace(Trace.EVAL, getTagName() + "[" + p + "]" 
		      + " format=" + format +", lang=" + lang + ", country=" + country);
	    }
	    Locale locale = Locale.getDefault();
	    if (lang != null) {
		locale = new Locale(lang, country);
	    }
	    // The medium style is built first and replaced when a pattern is given; the locale still
	    // governs localized names, such as month names, in the pattern's output.
	    DateFormat df = DateFormat.getDateTimeInstance(DateFormat.MEDIUM,
							   DateFormat.MEDIUM,
							   locale);
	    if (format != null) {
		// An invalid pattern throws here; the error is logged, no text is added, and the tag still
		// returns true.
		df = new SimpleDateFormat(format, locale);
	    }

            // A new Date is taken on each evaluation, so every call shows its own time.
            org.w3c.dom.Text result = newDoc
                    .createTextNode(df.format(new java.util.Date()));
            addResult(newDoc, current, result);
            return true;
        } catch (Exception ex) {
            XTL.log(ex, getTagName() + "[" + p + "]");
            return true;
        }
    }
}
