/*
 * Translates the text produced by the element's children through a Properties bundle and writes
 * the result into the output. The bundle name comes from the "mapping.bundle" parameter, falling
 * back to "map". The children are evaluated into a scratch AttrValueElement, whose node value
 * becomes the lookup key. For the locale, the element's own lang/place is placed in the local
 * "elem-locale" value only while XTL.getLocale resolves it. The written text is the mapped value,
 * else the "default" parameter, else the raw key. The element returns false only when it has no
 * children.
 */
package com.meltatra.xtl.core.tags;

import com.meltatra.dom.Document;
import com.meltatra.properties.Properties;
import com.meltatra.xtl.Spaces;
import com.meltatra.xtl.Trace;
import com.meltatra.xtl.XTL;
import com.meltatra.xtl.dom.XTLElement;

import java.util.Locale;

import org.w3c.dom.Element;
import org.w3c.dom.Text;

/**
 * The <code>Map</code> class implements the element found
 * within a page to map a string (usually the
 * simple pcdata of the new <code>Element</code>) with
 * the same name to another value coming out of a Properties file.
 *
 */

public class Map extends XTLElement {

    /**
     * This method is called to eval the <code>XTLElement</code> in the
     * context of a set of spaces.
     */

    public boolean
    eval(Spaces spaces, Document newDoc, Element current) {
        String p = (current != null) ? current.getNodeName() : "null";
	try {
	  // ATTR lang
	  // ATTR place
	  // ATTR map
	  // ATTR default
	  String bundle = this.getNamedParam("mapping.bundle", spaces, null, "mapping.bundle");
	  if (bundle == null) {
	      bundle = this.getNamedParam("map", spaces, null, "mapping.bundle");
	  }
	  String def_value = this.getNamedParam("default", spaces, null);	// optional

	  // Without children there is no key to map, so nothing is written.
	  if (children == null || children.size() == 0)
	      return false;

	  // The raw pcdata value to be translated... 
	  AttrValueElement av = new AttrValueElement();
	  // The children write into this scratch element instead of the real parent, so the raw key
	  // itself never appears in the page.
	  av.init(newDoc, "xtl:mapvalue");
	  stepChildren(spaces, newDoc, av);
	  String rpv = av.getNodeValue();

	  if (XTL.isTracing)
	      XTL.trace(Trace.EVAL, getTagName() + "[" + p + "] mapping '" + rpv 
				+ "' with map=" + bundle);

	  String lang = getNamedParam("lang", spaces, null);
	  String place = getNamedParam("place", spaces, "");
	  // Only a non-empty lang creates an element locale. Otherwise null is stored and
	  // XTL.getLocale resolves from the other settings in spaces.
	  Locale elem_locale = ((lang != null) && (lang.length() > 0)) ? new Locale(lang, place) : null;
	  spaces.setValue("local", "elem-locale", elem_locale);
	  Locale locale = XTL.getLocale(spaces);
	  // Cleared right after the lookup, so the element's language stays in the local space only
	  // during this call.
	  spaces.setValue("local", "elem-locale", null);
	  if (XTL.isTracing) XTL.trace(Trace.EVAL_DETAIL, getTagName() + " USING LOCALE: " + locale);

	  // Get the associated propertyvalue for the rpv that is...
	  String pv = null;
	  // Lookup failures are swallowed, leaving pv null so that the fallbacks below apply.
	  try {
	      pv = Properties.getProperty(bundle, locale, rpv, def_value);
	  }
	  catch (Exception ex) { }

	  // Example: with key "yes", no bundle entry and default "n/a", the output is "n/a". Without a
	  // default, the output is "yes" unchanged.
	  if (pv != null) {
	      // found a mapping
	      rpv = pv;
	  }
	  else if (def_value != null) {
	      // set the result as the default value.
	      rpv = def_value;
	  }

	  // Nothing is written when the key is null and there is neither a mapping nor a default.
	  if (rpv != null) {
  	      Text child = newDoc.createTextNode(rpv);

	      addResult(newDoc, current, child);

	      if (XTL.isTracing)
	          XTL.trace(Trace.EVAL_DETAIL, getTagName() + "[" + p + "] mapped to '" + 
				    rpv + "'");
	  }
        }
        catch (Exception ex) {
            XTL.log(ex, getTagName() + "[" + p + "]");
        }
        // True even after a logged exception.
        return true;
    }

}
