package com.meltatra.xtl;

import com.meltatra.dom.Document;
import com.meltatra.dom.SAXHandler;

import java.io.FileNotFoundException;
import java.io.IOException;

import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/**
 * This represents an interface that is used to implement a class that manages templates.  The default implementation gets templates from a root directory and assumes all such templates are safe for caching (not accessing resources that might change, such as the information system database).<P>
 * Some future implementions might understand the way to load templates from a JAR file and process a differentiator in the URL to specify that it can JAR files with URL's like: <PRE>
 *   /corporate.jar@hr/choosejob.xtl</PRE>
 *
 * Meanwhile another smart implementation might interpret URL's of the
 * form <PRE>
 *   IS:(MedLine)3003/template_503.xtl</PRE>
 *
 * For which the getTemplates() implementation does whatever it has to get the template from the MedLine instance (URL: 3003/xxx) and using the template_503.xtl string.  It would remember that it has the template (use of aliases and whatnot gets more sophisticated.)
 * Clearly the TemplateManager has a lot of responsibilities, and can know alot about all the resources available.
 * It also has alot
 * of scope for optimizing performance because it has a view of all
 * the resources and has control over the rootspace and localspace.
 *
 */
public interface TemplateManager {

    /**
     * get Template returns the Document used for a given URL, and it must tell the caller whateverr error to handle.
     * @param location the absolute path and filename of the desired template
     * @return the parsed Document from the location
     * @exception org.xml.sax.SAXParseException
     * @exception java.io.FileNotFoundException
     * @exception java.io.IOException
     * @exception org.xml.sax.SAXException
     */
    Document getTemplateAbsolute(String location)
        throws SAXParseException, FileNotFoundException, IOException,
        SAXException;

    /**
     * getTemplate returns the template for a location, which is resolved relative to the application when it is not absolute.
     * @param location the path and filename of the desired template
     * @param spaces auxiliary information related to the template
     * @return the parsed Document from the location
     * @exception org.xml.sax.SAXParseException
     * @exception java.io.FileNotFoundException
     * @exception java.io.IOException
     * @exception org.xml.sax.SAXException
     */
    Document getTemplate(String location, Spaces spaces)
	throws SAXParseException, FileNotFoundException, IOException,
	       SAXException;
    /**
     * setting an app's type allows apps of the same type to share templates.
     * @param appPath the application path
     * @param appType the application type
     */
    void setAppType(String appPath, String appType);
    /**
     * set the path used for getTemplates.
     * @param path the template path
     */
    void setTemplatePath(String path);

    /**
     * dump the templates to the named file.<BR>The dump is useful in the development of XTL elements, and for "fast start" functionality.
     * @param header is the header put at the front of the file
     * @param dumpName is the full name of the file where the dump is written
     * @return boolean is true if the dump is successful and false if not.
     */
    boolean dumpTemplates(String header, String dumpName);
    /**
     * restore the templates from the named file. The templates are used
     * in the development of XTL elements, and in "fast start"
     * functionality.
     *
     * @param dumpName is the full path and name of the file
     * @return boolean is true if the restore is successful and false if
     * not.
     */
    boolean restoreTemplates(String dumpName);
    /**
     * set the SAXHandler to be used for parsing
     * @param handler the SAXHandler
     */
    void setSAXHandler(SAXHandler handler);
}
