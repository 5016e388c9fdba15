/*
 * Writes one text value into the output at current, resolved in a fixed order. A literal value
 * parameter wins; otherwise entry name of space id is used, falling back to default, which is
 * empty unless set; otherwise getNamedString on name is used. The result can then be replaced by
 * its translation from a properties bundle when map is set, and URL-encoded when enc is http. A
 * null result adds nothing, and errors are logged while the tag still returns true.
 */
package com.meltatra.xtl.core.tags;

import com.meltatra.dom.Document;
import com.meltatra.properties.Properties;
import com.meltatra.xtl.Spaces;
import com.meltatra.xtl.Trace;
import com.meltatra.xtl.XTL;
import com.meltatra.xtl.dom.XTLElement;
import com.meltatra.xtl.ldap.Util;

import java.util.Locale;

import org.w3c.dom.Element;
import org.w3c.dom.Text;

public class Ref extends XTLElement {

    public boolean eval(Spaces spaces, Document newDoc, Element current) {
        String curName = current != null ? current.getNodeName() : "null";
        try {
            String id = getNamedParam("id", spaces, null);
            String name = getNamedParam("name", spaces, null);
            String enc = getNamedParam("enc", spaces, null);
            String dflt = getNamedParam("default", spaces, "");
            String map = getNamedParam("map", spaces, null);
            String value = getNamedParam("value", spaces, null);

            if (XTL.isTracing) {
                XTL.trace(Trace.EVAL,
                        (getTagName() + "[" + curName + "] id=" + id + ", name=" + name + ", enc=" + enc
                                + ", default=" + dflt + ", map=" + map + ", value=" + value));
            }

            String refVal = null;

            if (value != null) {
                refVal = value;
            } else if (id != null) {
                if (XTL.isTracing) {
                    XTL.trace(Trace.EVAL_DETAIL, (getTagName() + "[" + curName + "] referencing " + id + "["
                            + spaces.getSpace(id) + "]"));
                }
                refVal = spaces.getStringValue(id, name, dflt);
            } else {
                refVal = getNamedString(name, spaces, dflt);
            }

            if (map != null) { // The "map"s are representative of the
                               // properties files referred to here.
                String bundle = getNamedParam("mapping.bundle", spaces, null, "mapping.bundle");
                String lang = getNamedParam("lang", spaces, null);
                String place = getNamedParam("place", spaces, "");
                // A non-empty lang builds an element locale, so lang fr with place CA gives fr_CA,
                // and lang fr alone gives fr.
                // An empty or missing lang leaves it null, so only the global locale applies.
                Locale elemLocale = null;
                if (lang != null && lang.length() > 0) {
                    elemLocale = new Locale(lang, place);
                }
                // element set locales overrule global template set locale.
                spaces.setValue("local", "elem-locale", elemLocale);
                // XTL.getLocale sees the element locale just stored in the local space, and the
                // next line clears it so later tags reading that space do not inherit it.
                Locale locale = XTL.getLocale(spaces);
                spaces.setValue("local", "elem-locale", null);

                if (XTL.isTracing) {
                    XTL.trace(Trace.EVAL_DETAIL, (getTagName() + "[" + curName + "] USING LOCALE: " + locale));
                }
                String ll = null;
                // Any failure in the lookup is ignored and a missing key gives null, so in both
                // cases the unmapped value is kept.
                try {
                    ll = Properties.getProperty(bundle, locale, refVal, null);
                } catch (Exception e) {
                }
                if (ll != null)
                    refVal = ll;
            }

            // add other encodings here.
            if ("http".equalsIgnoreCase(enc)) {
                refVal = Util.URLencode(refVal, Util.httpScheme);
            }

            if (XTL.isTracing) {
                XTL.trace(Trace.EVAL_DETAIL, (getTagName() + "[" + curName + "] ==> " + refVal));
            }

            if (refVal != null) {
                Text refValNode = newDoc.createTextNode(refVal);
                addResult(newDoc, current, refValNode);
            }
        } catch (Exception e) {
            XTL.log(e, (getTagName() + "[" + curName + "]"));
        }
        return true;
    }
}
