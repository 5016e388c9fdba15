/*
 * Builds a space from the static constants of a named class. The class is loaded through a shared
 * AdminResourceLoader, and every field it declares is read reflectively. A BasicSpace maps each
 * field name to the string form of its value and is registered under the "id" and "level"
 * parameters. The element returns true whether or not an exception occurred.
 */
package com.meltatra.xtl.core.tags;

import com.meltatra.dom.Document;
import com.meltatra.properties.AdminResourceLoader;
import com.meltatra.xtl.Spaces;
import com.meltatra.xtl.Trace;
import com.meltatra.xtl.XTL;
import com.meltatra.xtl.core.spaces.BasicSpace;
import com.meltatra.xtl.dom.XTLElement;

import java.lang.reflect.Field;
import java.util.Hashtable;

import org.w3c.dom.Element;

/**
 * The <code>NewConstantsSpace</code> class is the XTL element class that implements the NewConstantsSpace operator
 *
 * The <code>NewConstantsSpace</code> operator adds a space holding the
 * constants declared by a named interface.
 *
 */
public class NewConstantsSpace extends XTLElement {
/**
 * A single loader is shared by every NewConstantsSpace element.
 */
static AdminResourceLoader loader = new AdminResourceLoader();

/**
 * This method is called to eval the <code>XTLElement</code> in the
 * context of a set of spaces.
 */

@Override
public boolean
eval(Spaces spaces, Document newDoc, Element current) {
    String p = (current != null) ? current.getNodeName() : "null";
	    
    try {
        String id = getNamedParam("id", spaces, null);
        String clevel = getNamedParam("level", spaces, null);
        String interface_name = getNamedParam("interface", spaces, null);

        if (XTL.isTracing)
            XTL.trace(Trace.EVAL, getTagName() + "[" + p + "] id="
                    + id + ", level=" + clevel
                    + ", interface=" + interface_name);


        // A null or unknown class name throws here. The exception is logged, and no space is
        // added.
        Class cls = loader.loadClass(interface_name);
        if (XTL.isTracing)
            XTL.trace(Trace.EVAL, getTagName() + "[" + p + "] loaded interface class = "
                + cls);
        // getDeclaredFields returns only the fields the class itself declares, not inherited ones.
        Field[] fields = cls.getDeclaredFields();
        Hashtable constants = new Hashtable();
        for (int i = 0; i < fields.length; i++) {
            String constant_name = fields[i].getName();
            // Reading with a null target works only for static fields. An instance field throws,
            // which ends the loop and skips registration.
            Object val = fields[i].get(null);	// null for static fields
            // A null value is stored as "" because Hashtable does not accept null values.
            String constant_value = (val != null) ? val.toString() : "";
            if (XTL.isTracing)
                XTL.trace(Trace.EVAL, getTagName() + "[" + p + "] constName/Value = " + constant_name + " / " + constant_value);
            // With NewConstantsSpaceTestIF, this maps foo to "bar", que to "q", fizz to "baz" and
            // beast to "666".
            constants.put(constant_name, constant_value);
        }

        // With null spaces the table is built but discarded, and the element still reports
        // success.
        if (spaces != null)
            spaces.addSpace(clevel, id, new BasicSpace(constants));

        return true;
    }
    catch (Exception ex) {
        XTL.log(ex, getTagName() + "[" + p + "]");
    }
	    
    return true;
}

}
