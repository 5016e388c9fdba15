/*
 * Performs one administrative operation on Properties resource bundles, chosen by the "op"
 * parameter (default "reload"). The operations are: reload, new, copy, save, load, resynch,
 * remove-value and remove-strings. Bundles are addressed by the "name" parameter and a Locale
 * built from "lang" and "country", which both default to the empty string. Each branch either
 * returns at once or falls through to the shared return of true. An unrecognized op also falls
 * through, so it does nothing and succeeds. Missing names or bundles give false, and so do
 * exceptions, which are logged.
 */
package com.meltatra.xtl.core.tags;

import com.meltatra.dom.Document;
import com.meltatra.properties.Properties;
import com.meltatra.xtl.Spaces;
import com.meltatra.xtl.Trace;
import com.meltatra.xtl.XTL;
import com.meltatra.xtl.core.spaces.StringSpace;
import com.meltatra.xtl.dom.XTLElement;

import java.util.Locale;
import java.util.Vector;

import org.w3c.dom.Element;

/**
 * The <code>ManageProps</code> class implements the element found
 * within a page to manage and change resource properties files.
 *
 *
 */

public class ManageProps extends XTLElement {

    /**
     * This method is called to eval the <code>XTLElement</code> in the 
     * context of a set of spaces.
     * @param spaces the spaces which define the enironment
     * for this evaluation
     * @param newDoc the new document being created
     * @param current the parent of the element being added (recursively).
     * If <code> current</code> is null, then the element being created
     * is a top level node.
     *
     * @return a boolean indicating the status of the eval. If true, then
     * the step condition is considered to have succceded, otherwise false.
     */

    public boolean
    eval(Spaces spaces, Document newDoc, Element current) {
        String p = (current != null) ? current.getNodeName() : "null";

        try {
            String op      = getNamedParam("op", spaces, "reload");
            String name    = getNamedParam("name", spaces, null);
            String dir     = getNamedParam("dir", spaces, null);
            String lang    = getNamedParam("lang", spaces, "");
            String country = getNamedParam("country", spaces, "");
            String new_name = getNamedParam("new-name", spaces, null);

            if (XTL.isTracing)
                XTL.trace(Trace.EVAL, getTagName() + "[" + p + "]"
                                               + " op=" + op
                                               + ", name='" + name + "'"
                                               + ", new-name='" + new_name + "'"
                                               + ", dir='" + dir + "'");
            // The locale is built for every operation. With both defaults it is the empty locale,
            // equal to Locale.ROOT.
            Locale loc = new Locale(lang, country);

            // Without a name, reload flushes every cached bundle and resynchronizes. With a name,
            // it flushes only that bundle. Either way it reports success.
            if (op.equals("reload")) {
                if (name == null) {
                    Properties.flushPropertiesCache();
                    Properties.resynch();
                }
                else {
                    Properties.flushPropertiesCache(name);
                }
                return true;  /* always return true  */
            }
            else if (op.equals("new")) {
                // "new" requires a name. "dir" may be null and is passed through unchanged.
                if (name == null)
                    return false;

                Properties newp = Properties.makeProperties(name, dir);
                // A successful creation falls through to the shared return of true.
                if (newp == null)
                    return false;
            }
            else if (op.equals("copy")) {
                // "copy" needs both the source and the target name. Otherwise it logs and fails.
                if (name == null || new_name == null) {
                    XTL.log(getTagName() + "[" + p + "] Can't copy with null name or new-name");
                    return false;
                }
                // The copy is done for the locale built above.
                Properties.copyProperties(name, new_name, loc);
                return true; /* always return true */
            }
            else if (op.equals("save")) {
                // "save" needs a name and a bundle that can be obtained. An IOException during the
                // save is logged and fails the tag.
                if (name == null)
                    return false;

                Properties pp = Properties.getProperties(name, loc);
                if (pp == null)
                    return false;
                try {
                    pp.save();
                } catch (java.io.IOException ioex) {
                    XTL.log(getTagName() + "[" + p + "] Failed to save properties " +
                        pp.getName() + ",  with exception " + ioex);
                    return false;
                }
                return true;
            }
            else if (op.equals("load")) {
                // "load" only checks that the bundle can be obtained for the locale, which brings
                // it into the cache.
                Properties pp = Properties.getProperties(name, loc);
                if (pp == null)
                    return false;
            }
            else if (op.equals("resynch")) {
                // Resynchronizes without flushing the cache, unlike the unnamed reload.
                Properties.resynch();
            }
            else if (op.equals("remove-value")) {
                // Removes one value from a property of the bundle. The "prop" and "value"
                // parameters may be null and are passed through as they are.
                Properties pp = Properties.getProperties(name, loc);
                if (pp == null)
                    return false;

                String prop = getNamedParam("prop", spaces, null);
                String val  = getNamedParam("value", spaces, null);

                pp.remove(prop, val);
            }
            else if (op.equals("remove-strings")) {
                Properties pp = Properties.getProperties(name, loc);
                if (pp == null)
                    return false;

                String prop = getNamedParam("prop", spaces, null);
                String strings_id = getNamedParam("strings-id", spaces, null);
                // "strings-id" names a space whose strings are removed from the property. A space
                // that is not a StringSpace is ignored, and the element still returns true.
                Object sp = spaces.getSpace(strings_id);
                if (sp instanceof StringSpace) {
                    Vector vals = ((StringSpace)sp).toVector();
                    pp.remove(prop, vals);
                }
            }
            // Reached by new, load, resynch, both remove operations and any unrecognized op.
            return true;
        }
        catch (Exception ex) {
            XTL.log(ex, getTagName() + "[" + p + "]");
        }
        // Only reached after an exception has been logged.
        return false;
    }

}
