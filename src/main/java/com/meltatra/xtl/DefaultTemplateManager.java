/*
 * Resolves template locations to parsed Documents and caches them. getTemplate first makes a
 * relative location absolute under the request's app-path. getTemplateViaAliasOrFile then tries
 * the alias table, then a directory's default index file, then the same file name under the
 * application's type directory. Every physical load goes through getPhysicalTemplate, which fills
 * three shared tables: location to Document, Document to location, and location to modification
 * time. Each resolved location is aliased to its physical name so later calls skip the search.
 * setSAXHandler must be called before any parse, and setTemplatePath before lookups, since both
 * fields are used unchecked.
 */
package com.meltatra.xtl;

import com.meltatra.dom.Document;
import com.meltatra.dom.SAXHandler;
import com.meltatra.xtl.dom.Element;
import com.meltatra.xtl.dom.XTLElement;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/**
 * DefaultTempateManager manages a set of templates and aliases.  When getTemplate is called with a template-name and aliases, the aliases will be checked first for an alias.  Then a mapping for the template name is done. If there is no such mapping, the template-name is appended to the root directory from which the template are found (specified by the delineated path parameter). <P>
 *
 * After the template is found, an alias in the aliases Hashtable is created to map the template-name to the template.  Thus, calling getTemplate with the same template-name results in an alias being used... Increasing overall web engine throughput. <P>
 *
 */
public class DefaultTemplateManager implements TemplateManager {

    /* The URLseparator and URLseparatorChar are the URL
     * directory separators.
     */
    static String URLseparator="/";
    /**
     * The same character builds every location string and is where getTemplateName splits off the
     * last path segment.
     */
    static char   URLseparatorChar='/';
    /**
     * The set of default index file names for each app-id.
     */
    Hashtable defaultIndices=new Hashtable();
    /**
     * The set of templates for each app-id.  These are used for app-id's only.
     */
    Hashtable appTypes=new Hashtable();
    /**
     * The path within which templates are located. The default is
     * null, so the caller must set it explicitly.
     */
    String templatePath=null;
    /**
     * This must be set to a non-null value in order to allow parsing.
     * It is set with the setSAXHandler public method.
     */
    protected SAXHandler handler= null;
    /**
     * The constructor, which does nothing.
     */
    public DefaultTemplateManager() { }
    /**
     * Set the SAXHandler for parsing.
     * @param h the SAXHandler
     */
    public void setSAXHandler(SAXHandler h) {
	handler=h;
    }
    /**
     * Set the directory location from which templates are taken.
     * The path is prepended to every template location.
     * @param t the template path
     */
    public void setTemplatePath(String t) {
	templatePath=t;
    }
    /**
     * Set the application-specific default index-file name.  This is used whenever an
     * app is opened with a path that is a directory.  It performs the same function for <b>all</b> directories within the opened application.  If one wants to vary the default based on the directory location, one must write a smart TemplateManager.
     * @param appId The application identifier used to reference the application
     * @param defaultIndex the Application's default index file name
     */
    public void setAppDefaultIndex(String appId, String defaultIndex) {
	// A null id or name is ignored, so getAppDefaultIndex keeps falling back to "index.xtl" for
	// that application.
	if (appId!=null && defaultIndex!=null)
	    defaultIndices.put(appId, defaultIndex);
    }
    /**
     * Get the application's default index file name.
     * @param appId The application identifier used to reference the application.
     * @return the application's default index file name.
     */
    public String getAppDefaultIndex(String appId) {
	String def=(String)defaultIndices.get(appId);
	// Applications with no registered index use "index.xtl".
	if (def!=null)
	    return def;
	else
	    return "index.xtl";
    }
    /**
     * Set the application's type. This is used in order to use template-sets,
     * which are shared templates by applications of the same type.
     * @param appId the application identifier used to reference the application.
     * @param appType the application's type
     */
    public void setAppType(String appId, String appType) {
	if (XTL.isTracing)
	    XTL.trace(Trace.EVAL_DETAIL,
		      getClass().getName()+" setAppType: app="+
		      appId+", type="+appType);
	// Null ids or types are dropped, so getLocationViaAppType finds no type path for that
	// application and returns null.
	if (appId!=null && appType!=null)
	    appTypes.put(appId, appType);
    }
    /**
     * Set the template alias.  This should be overridden in order to
     * use an alternative store for aliases (such as an HttpSession).
     * @param from the alias string
     * @param to the template
     */
    protected void putTemplateAlias(String from, Object to) {
	// Alias values are physical names relative to templatePath; they are used as keys into
	// locationToTemplate and modTimes.
	templateAliases.put(from, to);
	if (XTL.isTracing)
	    XTL.trace(Trace.EVAL_DETAIL,
		  getClass().getName()+" putTemplateAlias: "+
		  from+" ==> "+to);
    }
    /**
     * This hashtable has templates hashed using their file paths.
     */
    protected Hashtable locationToTemplate=new Hashtable();
    /**
     * This hashtable has templates' file paths hashed using their templates.
     */
    protected Hashtable templateToLocation=new Hashtable( );

    /**
     * This hashtable supports aliased locations, such as app-types and app-defaults. It also is a default location that is useful. It has template file paths hashed using their template locations.
     */
    protected Hashtable templateAliases=new Hashtable( );

    /**
     * This maintains the most recent time when a template was modified (last modified).
     */
    protected Hashtable modTimes=new Hashtable();

    /**
     * getAliasedTemplate is the main entry point for finding templates.
     * @param location a String specifying the template's location
     * @return the template, found via an alias or null
     */
    protected Document getAliasedTemplate(String location)
	throws SAXParseException, IOException, SAXException
    {
	if (XTL.isTracing)
	    XTL.trace(Trace.EVAL_DETAIL,
		      getClass().getName()+".getAliasedTemplate loc="+location);
	// An alias hit redirects to the physical name recorded earlier, which may differ from the
	// requested location, for example a directory mapped to its index file.
	String alias=(String)templateAliases.get(location);
	if (alias!=null) {
	    return getPhysicalTemplate(alias);
	}
	else {
	    Document template=getPhysicalTemplate(location);
	    if (template==null)
		return null;
	    // A direct hit is aliased to itself so the next lookup of the same location takes the
	    // alias branch.
	    putTemplateAlias(location, location);
	    return template;
	}
    }
    /**
     * getPhysicalTemplate maps the file path to the template's location.
     * @param name a String specifying the template's file path
     * @return the template, found via an alias or null.
     */
    protected Document getPhysicalTemplate(String name)
	throws SAXParseException, IOException, SAXException
    {
	// The full file name is templatePath followed by name, with no separator added, so name is
	// expected to begin with one.
	String templateName=templatePath+name;
	if (XTL.isTracing) {
	    XTL.trace(Trace.GENERIC,getClass().getName()+
		      ".getPhysicalTemplate("+name+")["+templateName+"]");
	}
	// The relative name, not the prefixed one, is checked, so "." and ".." segments in
	// templatePath itself are not counted.
	if (name==null || !staysWithinTemplatePath(name))
	    return null;
	File f=new File(templateName);
	// Directories are never parsed; returning null lets the caller fall through to the
	// default-index lookup.
	if (f.isDirectory())
	    return null;
	Document template= (Document)
	    locationToTemplate.get(name);
	if (template!=null) { // Found in cache
	    if (XTL.isTracing)
		XTL.trace(Trace.EVAL,
			  getClass().getName()+".getPhysicalTemplate: "+
			  name+" FOUND IN CACHE");
	    // A missing time means the entry did not come through the load below, for example one
	    // merged in by restoreTemplates; such entries are served without checking the file.
	    Long modTime=(Long)modTimes.get(name);
	    if ((modTime==null && template!=null) ||
		(!XTL.dynamicUpdates)) {
		return template;
	    }
	    // A cached copy is reused unless the file is newer. If the file no longer exists,
	    // File.lastModified gives 0, so the stored time still wins and the cached copy is
	    // returned.
	    if (modTime!=null && modTime>=f.lastModified())
		return template;
	}
	// A FileNotFoundException arrives here only while tracing, since getTemplateAbsolute otherwise
	// returns null, and either way the result is null.
	try {
	    template= getTemplateAbsolute(templateName);
	}
	catch (FileNotFoundException fex) {
	    return null;
	}
	if (template!= null) {
	    // The time is read after parsing and stored together with both lookup tables, so all three
	    // stay keyed by the same relative name.
	    modTimes.put(name, new Long(f.lastModified()));
	    locationToTemplate.put(name, template);
	    templateToLocation.put(template, name);
	}
	return template;
    }

    /**
     * staysWithinTemplatePath checks that the "." and ".." segments of
     * a template name never lead above the template path.
     * @param name the template's file path relative to the template path
     * @return true if the name resolves below the template path
     */
    private static boolean staysWithinTemplatePath(String name) {
	// depth counts the real segments currently entered. For example, "a/../../b" goes to 1, then
	// 0, then -1 and returns false, while "a/./b/.." ends at 1 and returns true.
	int depth=0;
	// Both '/' and '\' delimit segments, and runs of separators yield no empty tokens.
	StringTokenizer st=new StringTokenizer(name, "/\\");
	while (st.hasMoreTokens()) {
	    String seg=st.nextToken();
	    if (seg.equals("..")) {
		if (--depth<0)
		    return false;
	    }
	    else if (!seg.equals("."))
		depth++;
	}
	return true;
    }

    /**
     * getTemplateAbsolute returns a template using the "file" protocol.
     * @param name The full path and file name of the desired element
     * @return the desired element, or null.
     */
    public Document getTemplateAbsolute(String name)
	throws SAXParseException, FileNotFoundException, IOException,
	       SAXException
    {
        Document template=null;
        // The name is turned into a "file:" system identifier, so the SAX handler resolves it as a
        // local file.
        String templateSource= "file:" + name;
        try {
            // Throws NullPointerException if setSAXHandler has not been called.
            template= handler.getDocument(new InputSource(templateSource));
        }
        catch (SAXParseException sex) {
            // Parse errors are logged with their position and then rethrown, so the caller still
            // sees the failure.
            XTL.log("Error in "+templateSource+" "+
                    sex.getMessage()+
                    " on line: "+sex.getLineNumber()+
                    " at character: "+sex.getColumnNumber());
            throw sex;
        }
	catch (FileNotFoundException fex) {
	    // Rethrown only while tracing; otherwise null is returned
	    if (XTL.isTracing) {
		XTL.trace(Trace.EVAL_DETAIL2,
			 "No template found for "+templateSource+" ==>"+
			  fex.getMessage());
		throw fex;
	    }
        }
        // Null here means the file was missing while tracing was off.
        return template;
    }
    /**
     * dumpTemplates saves the current template cache.  Checkpointing can occur by reloading.
     * @return true if the dump is successful and false if it fails.
     */
    public boolean dumpTemplates(String header, String dumpName) {
	FileOutputStream outstream= null;
	try {
	    // A null dump name counts as success and writes nothing.
	    if (dumpName==null)
		return true;
	    outstream=
		new FileOutputStream(dumpName);
	    ObjectOutputStream out=
		new ObjectOutputStream(outstream);
	    // The write order is header, date, two instance counts and then three tables;
	    // restoreTemplates reads in exactly this order. modTimes is not written, and everything in
	    // the tables must be serializable, otherwise writeObject throws and false is returned.
	    out.writeObject(header);
	    out.writeObject(new Date());
	    // The Element instance counters are saved so that a restore can advance them past the
	    // restored elements.
	    out.writeObject(new Integer(XTLElement.getInstanceCount()));
	    out.writeObject(new Integer(Element.getInstanceCount()));
	    out.writeObject(templateAliases);
	    out.writeObject(locationToTemplate);
	    out.writeObject(templateToLocation);
	    out.flush();
	    outstream.close();
	    return true;
	}
	catch (Exception ex) {
	    XTL.log(ex,"dumpTemplates failed");
	    try {
		if (outstream!= null)
		    outstream.close();
	    } catch (IOException cex) {}
	    return false;
	}
    }
    /**
     * restoreTemplates restores templates from the specified file.
     * @return true if the restore is successful and false if it fails.
     */
    public boolean restoreTemplates(String dumpName) {
	FileInputStream instream= null;
	try {
	    if (dumpName==null)
		return true;
	    instream=
		new FileInputStream(dumpName);
	    ObjectInputStream in=
		new ObjectInputStream(instream);
	    // Reads must match dumpTemplates' order, since each readObject is cast to the type written
	    // at that position.
	    String header=(String)in.readObject();
	    Date date=(Date)in.readObject();
	    int xtlElCount=((Integer)in.readObject()).intValue();
	    int elCount=((Integer)in.readObject()).intValue();
	    // Saved counts are added to the current ones rather than replacing them; both the restored
	    // and the already-created elements are counted.
	    XTLElement.setInstanceCount(xtlElCount+XTLElement.getInstanceCount());
	    Element.setInstanceCount(elCount+Element.getInstanceCount());
	    Hashtable tmpAliases=(Hashtable)in.readObject();
	    Hashtable tmpTemplates=(Hashtable)in.readObject();
	    Hashtable tmpLocations=(Hashtable)in.readObject();
	    instream.close();
	    // Entries are merged into the existing tables, and a key already present is overwritten.
	    // Aliases go through putTemplateAlias, so a subclass's alias store receives them too.
	    Enumeration ks=tmpAliases.keys();
	    while (ks.hasMoreElements()) {
		String k=(String)ks.nextElement();
		putTemplateAlias(k,tmpAliases.get(k));
	    }
	    ks=tmpTemplates.keys();
	    while (ks.hasMoreElements()) {
		String k=(String)ks.nextElement();
		locationToTemplate.put(k,tmpTemplates.get(k));
	    }
	    ks=tmpLocations.keys();
	    while (ks.hasMoreElements()) {	
		Document k=(Document)ks.nextElement();
		templateToLocation.put(k,tmpLocations.get(k));
	    }
	    XTL.log("Restored "+dumpName+" with header: "+
		    header+" and date: "+date);
	    return true;
	} catch (Exception ex) {
	    XTL.log(ex,"restoreTemplates failed");
	    try {
		if (instream!= null)
		    instream.close();
	    } catch (IOException cex) {}
	    return false;
	}
    }
    /**
     * getTemplateName returns the template name from the location
     * @param str the str containing template name
     * @return String the desired template name
     */
    protected String getTemplateName(String str) {
	// Returns the last path segment only when it contains a dot, otherwise "". For example,
	// "/shop/page.xtl" gives "page.xtl" and "/shop/docs" gives "".
	if (str==null || str.length()==0)
	    return "";
	String tmp;
	int x=str.lastIndexOf(URLseparatorChar);
	// A trailing separator leaves x at the last index; the whole string is then kept and tested
	// for a dot, so "/a/b/" yields "".
	if (x!=-1 && str.length()>x+1) {
	    tmp= str.substring(x+1);
	}
	else
	    tmp= str;
	if (tmp.lastIndexOf(".")== -1)
	    return "";
	else
	    return tmp;
    }
    /**
     * startsWithEitherSeparator checks to see if the specified
     * string starts with either a Unix or a Windows separator.
     *
     * @param s the string to be checked
     * @return true if the string starts with either separator
     */

    protected boolean startsWithEitherSeparator(String s) {
	// An absolute location is recognised by either separator, so Windows-style paths skip the
	// app-path prefix.
	return s.startsWith("/") || s.startsWith("\\");
    }


    /**
     * getTemplate() is the public entry point to a whole slew of
     * methods internal to this TemplateManager: getTemplate() converts
     * the template name into the file path.  It then looks in the
     * cache for this file path
     * (ie. getTemplateViaAliasOrFile) and uses it if found. If not, it
     * loads the file its path.
     *
     * @param location the location of the template
     * @param spaces auxiliary information related to the template
     * @return Document the template
     */
    public Document getTemplate(String location, Spaces spaces)
	throws SAXParseException, SAXException, IOException
    {
	if (XTL.isTracing)
	    XTL.trace(Trace.EVAL_DETAIL,getClass().getName()+
		      ".getTemplate: loc="+location);
	// An empty location is treated like null and yields null rather than an exception.
	if (location==null || location.length()==0)
	    return null;

	// Relative locations are anchored under the application, e.g. "home.xtl" with app-path "shop"
	// becomes "/shop/home.xtl". Without spaces the location is used unchanged.
	if (!startsWithEitherSeparator(location)
	    && spaces != null)
	    location=
                URLseparatorChar+
                spaces.getStringValue("local","app-path",null)+
                URLseparatorChar+location;
	Document template=null;
	String alias=(String)templateAliases.get(location);
        // When updates are static and an alias exists, the cache is read directly, skipping file
        // checks and the synchronized resolution.
        if (alias!= null && !XTL.dynamicUpdates) {
	    template=
		(Document)locationToTemplate.get(alias);
        }
	else {
	    // Resolution may reload a changed file; if it fails, an earlier cached copy reached
	    // through the alias is still preferred over an error.
	    template= getTemplateViaAliasOrFile(location, spaces);
            if (template== null) {
                if (alias!= null)
                    template= (Document)locationToTemplate.get(alias);
                if (template== null) {
                    XTL.log("FAILURE of getTemplate: location ='"+location+
                            "' with alias='"+alias+"'");
                    // This is the only failure signalled by an exception rather than null; callers
                    // see FileNotFoundException.
                    throw new FileNotFoundException("Can't find template: "+location);
                }
            }
	}
	// The name comes from the physical file that was loaded, not from the requested location. For
	// example, a directory request that resolved to "/shop/index.xtl" sets current-template to
	// "index.xtl" and current-tmpl-id to "index".
	String t=getTemplateName((String)
                                 (templateToLocation.get(template)));
        if (spaces!= null)
            spaces.setValue("local","current-template",t);
        if (t.indexOf(".")!= -1) {
            // Everything from the first dot on is cut, so "a.b.xtl" gives the id "a".
            t= t.substring(0,t.indexOf("."));
            if (spaces!= null)
                spaces.setValue("local","current-tmpl-id",t);
        }
	return template;
    }
    /**
     * getTemplateViaAliasOrFile is getAliasedTemplate or
     * getLocationViaAppDefaultIndex(). If either gets a new mapping, an
     * alias is put for this location and returned. getAliasedTemplate
     * finds an existing location that has been cached, and mapped.
     * getLocationViaAppDefaultIndex finds the default index file name, if the location specified is actually a directory.
     * @param location the location of the template
     * @param spaces auxiliary information related to the template
     * @return Document template
     */
    public synchronized Document getTemplateViaAliasOrFile(String location, Spaces spaces)
	throws SAXParseException, SAXException, IOException
    {
	// The method is synchronized on the manager, so resolutions through it run one at a time and
	// their cache and alias writes do not interleave.
	if (XTL.isTracing)
	    XTL.trace(Trace.EVAL_DETAIL,getClass().getName()+
		      ".getTemplateViaAliasOrFile: loc="+location);

	Document template= getAliasedTemplate(location);
	if (template!= null)
	    return template;
	template= getLocationViaAppDefaultIndex(location, spaces);
	if (template == null)
	    {
		if (XTL.isTracing)
		    XTL.trace(Trace.EVAL_DETAIL2,
			      getClass().getName()+
			      "FAILURE of getTemplateViaAliasOrFile: location = "+
			      location);
		return null;
	    }
	// The requested location is aliased to the physical name found, so the next call resolves it
	// in one getAliasedTemplate lookup.
	putTemplateAlias(location, templateToLocation.get(template));
	return template;
    }
    /**
     * getLocationViaAppDefaultIndex returns the template of the default index file for this location if the location is pointing to a directory within which there is an index file. Otherwise the app-type templates are tried.
     * @param location the location of the template
     * @param spaces auxiliary information related to the template
     * @return Document template
     */
    protected Document getLocationViaAppDefaultIndex(String location, Spaces spaces)
	throws SAXParseException, SAXException, IOException
    {
	if (XTL.isTracing)
	    XTL.trace(Trace.EVAL_DETAIL,getClass().getName()+
		      ".getTemplateViaAppDefaultIndex: loc="+location);

	String appId= null;
	if (spaces!= null)
	    appId= spaces.getStringValue("local","app-id",null);

	// The directory test uses templatePath+location, so location needs its leading separator here
	// as well.
	if (!(new File(templatePath+location)).isDirectory()) {
	    return getLocationViaAppType(location, appId, spaces);
	}
	// The same index name is used for every directory of the application.
	String templateName= getAppDefaultIndex(appId);

	// The index location is built from the requested directory, so a subdirectory gives its own
	// index.
	location=
            location+
            (location.endsWith(URLseparator) ? "" : URLseparator)+templateName;
	Document template= getAliasedTemplate(location);
	if (template!= null)
	    return template;
	// If the index is missing, the application's type directory is tried with the same location.
	template= getLocationViaAppType(location, appId, spaces);
	if (template == null)
	    {
		if (XTL.isTracing)
		    XTL.trace(Trace.EVAL_DETAIL2,
			      getClass().getName()+
			      "FAILURE of getTemplateViaAppDefaultIndex: location = "+
			      location);
		return null;
	    }
	// Aliases the index location to the physical file actually loaded, which may be under the
	// app-type directory.
	putTemplateAlias(location, templateToLocation.get(template));
	return template;
    }
    /**
     * getLocationViaAppType returns the template of the same name
     * (or the default index file) within the app type's directory.
     * It returns null if there is no such template.
     * @param location the location of the template
     * @param appId the application id
     * @param spaces auxiliary information related to the template
     * @return the template
     */
    protected Document getLocationViaAppType(String location, String appId, Spaces spaces)
	throws SAXParseException, SAXException, IOException
    {
	if (XTL.isTracing)
	    XTL.trace(Trace.EVAL_DETAIL,getClass().getName()+
		      ".getTemplateViaAppType: loc="+location);

	// Only applications registered through setAppType have a type path; for the rest, this step
	// always fails.
	String appTypePath= (String)appTypes.get(appId);
	if (appTypePath== null)
	    {
		if (XTL.isTracing)
		    XTL.trace(Trace.EVAL_DETAIL2,
			      getClass().getName()+
			      "FAILURE of getLocationViaAppType: location = "+
			      location);
		return null;
	    }
	// Separators become underscores to form an id, e.g. "types/shop" becomes "types_shop".
	String appTypeId= appTypePath.replace(URLseparatorChar,'_');
	if (spaces!= null) {
	    spaces.setValue("local","app-type",appTypeId);
	}
	// A location whose last segment has no dot, such as a directory, falls back to the
	// application's default index name.
	String templateName= getTemplateName(location);
	if (templateName== null || templateName.length()== 0) {
	    templateName= getAppDefaultIndex(appId);
	}
	// The search moves wholly into the type directory, e.g. "/types/shop/page.xtl"; the original
	// directory part is dropped.
	location=
            URLseparatorChar+
            appTypePath+URLseparatorChar+templateName;
	Document template= getAliasedTemplate(location);
	if (template!= null)
	    return template;
	if (XTL.isTracing)
	    XTL.trace(Trace.EVAL_DETAIL2,
		      getClass().getName()+
		      "FAILURE of getLocationViaAppType: location = "+
		      location);
	return null;
    }
}
