/*
 * Static utility hub for XTL tags. It splits strings, sends log and trace output through one
 * Logger under a shared lock, resolves named values, locales and property sets from a Spaces
 * object, and hands template requests to an installed TemplateManager. All state is static, so
 * every caller shares the same logger, tracer, level mask, space paths, managers and id counter.
 * The trace mask stays zero until init, setLogger, setEarlyLogger or setTracer loads it from a
 * Trace, and setLogger replaces the tracer, so a custom tracer has to be set after it. Lookups
 * that need an installed manager return null, false or the given default when none is present.
 */
package com.meltatra.xtl;

import com.meltatra.dom.DOMImplementation;
import com.meltatra.dom.Document;
import com.meltatra.dom.SAXHandler;
import com.meltatra.properties.Properties;
import com.meltatra.xtl.utils.DefaultLogger;
import com.meltatra.xtl.utils.Logger;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.text.DateFormat;
import java.util.Date;
import java.util.Hashtable;
import java.util.Locale;
import java.util.TimeZone;
import java.util.Vector;

import javax.servlet.http.HttpServlet;

import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/**
 * <B>XTL</B> is the utility class of the XTL libraries.
 * It contains commonly-used methods and constant fields of general
 * use to XTL tags.
 * 
 */
public
class XTL {
    /**
     * Product name.
     */
    public static String product = "" ;

    /**
     * Product version.
     */
    public static String version = "" ;

    /**
     * Product release.
     */
    public static String release = "" ;

    /**
     * Convenience method for XTL tag implementors
     * to split a string into tokens delimited by a character.
     * Preceding and trailing whitespace of each token is trimmed.
     *
     * @param str the string to parse
     * @param delim the delimiter character
     * @return an array of <CODE>String</CODE> objects, or
     * <CODE>null</CODE> if there are no tokens.
     */
    public static String[] split(String str, char delim) {
        return split(str, delim, true);
    }

    /**
     * Convenience method for XTL tag implementors
     * to split a string into tokens delimited by a character.
     * If <code>trimWhiteSpace</code> is set, preceding and trailing 
     * whitespace is trimmed.
     * A leading delimiter is skipped, and an empty last token is dropped.
     *
     * @param str the string to parse
     * @param delim the delimiter character
     * @param trimWhiteSpace the indicator for trimming whitespace
     * @return an array of <CODE>String</CODE> objects, or
     * <CODE>null</CODE> if there are no tokens.
     */
    public static String[] split(String str, char delim, boolean trimWhiteSpace)
    {
        // toks stays null when str is null, so a null input returns null rather than throwing.
        String[] toks = null ;
        if (str != null) {
            Vector tmpvec = new Vector();

            int lastdelim = -1 ;
            int nextdelim = str.indexOf(delim) ;
            // Only one leading delimiter is skipped, so ",a" yields {"a"}, while ",,a" yields {"",
            // "a"} because the second comma closes an empty token.
            if (nextdelim == 0) { // skip a leading delimiter
                lastdelim = 0 ;
                nextdelim = str.indexOf(delim,1) ;
            }
            String nextsubstr = "" ;

            // Each pass takes the text between the previous delimiter and the next one. Tokens
            // between adjacent delimiters are kept even when empty, so "a,,b" gives {"a", "",
            // "b"}.
            while (nextdelim >= 0) {
                if (lastdelim+1 > nextdelim) {
                    continue ;
                }
                nextsubstr = str.substring(lastdelim+1, nextdelim) ;
                if (trimWhiteSpace) {
                    nextsubstr = nextsubstr.trim();
                }
                tmpvec.addElement(nextsubstr) ;

                lastdelim = nextdelim ;
                // The search resumes just past the delimiter that was consumed, so every delimiter
                // closes exactly one token.
                nextdelim = str.indexOf(delim, lastdelim+1) ;
            } // end while

            // Text after the last delimiter becomes a final token only if it is non-empty after
            // optional trimming. "a,b," and, when trimming, "a,b, " both give {"a", "b"}.
            if (lastdelim+1 < str.length()) {
                nextsubstr = str.substring(lastdelim+1) ;
                if (trimWhiteSpace) {
                    nextsubstr = nextsubstr.trim();
                }
                if (!nextsubstr.equals("")) {
                    tmpvec.addElement(nextsubstr);
                }
            }

            // Inputs such as "" or "," leave the vector empty, and callers get null rather than a
            // zero-length array.
            if (tmpvec.size() == 0) { 
                toks = null ;
            }
            else { // assemble parsed results
                toks = new String[tmpvec.size()];
                for (int i = 0; i < toks.length; i++) {
                    toks[i] = (String) tmpvec.elementAt(i) ;
                }
            }
        }

        return toks;
    }

    /**
     *  Lock object for logging.
     * @see #log(Exception ex, String location)
     * @see #log(String s)
     * @see #trace(int level, Exception ex)
     * @see #trace(int level, String s)
     */

    protected static String logLock = "log lock";

    /**
     *  Logging instance
     * @see #setLogger(Logger logger)
     * @see #setEarlyLogger(Logger logger, String levels)
     * @see #getLogger()
     */
    protected static Logger logger = null;

    /**
     * Tracing instance
     * @see #setTracer(Trace tracer)
     * @see #getTracer()
     */
    private static Trace tracer = null;

    /**
     * If tracing is enabled. default - true
     * @see #setIsTracing(boolean isTracing)
     * @see #getIsTracing()
     */
    public static boolean isTracing = true;

    /**
     *  Stream for log messages.  By default, it is stderr.
     */
    public static PrintStream logStream = System.err;

    /**
     *  Writer for log messages.  By default, it wraps the PrintStream
     *  logStream.
     */
    public static PrintWriter logFile = new PrintWriter(logStream, true);

    /**
     * The encoded levels
     */
    private static int levels = 0;

    /**
     * Time zone for logging
     */
    protected static TimeZone gmtTimeZone = TimeZone.getTimeZone("GMT");

    /**
     * Date format for logging
     */
    protected static DateFormat logDateFormat = null;

    static {
        // The format pairs a short date with a long time in UK field order.
        logDateFormat = DateFormat.getDateTimeInstance(DateFormat.SHORT, 
						       DateFormat.LONG, 
						       Locale.UK);
        // Timestamps are rendered in GMT, so they don't change with the host's zone.
        logDateFormat.setTimeZone(gmtTimeZone);

    	// A stderr logger is installed at class load, so log and trace work before any setLogger
    	// call.
    	logger = new DefaultLogger(System.err);
    }

    /**
     * Initialize tracing levels
     */
    public static void init() {
	// The levels come from a fresh default Trace. Unlike setLogger, this always logs a line,
	// naming the enabled levels or saying there are none.
	tracer = new Trace();
	levels = tracer.getLevels();
	if (levels != 0) {
	    log("Tracing: " + tracer.getNames());
	} else {
	    log("No tracing levels defined");
	}
    }
    
    /**
     * Set true/false if tracing is enabled
     * @param isTraceOn Is tracing on?
     */
    public static void setIsTracing(boolean isTraceOn) {
	isTracing = isTraceOn;
    }

    /**
     * Get true/false if tracing is enabled
     * @return Is tracing on?
     */
    public static boolean getIsTracing() {
	return isTracing;
    }

    /**
     * Set the <CODE>Trace</CODE> instance for tracing.
     * @param t A <CODE>Trace</CODE>
     */
    public static void setTracer(Trace t) {
	tracer = t;
	// levels is a cached copy of the tracer's mask. It is refreshed only here and in init,
	// setLogger and setEarlyLogger.
	levels = tracer.getLevels();
    }

    /**
     * Get the <CODE>Trace</CODE> instance used by tracing.
     * @return A <CODE>Trace</CODE>
     * @see #tracer
     */
    public static Trace getTracer() {
	return tracer;
    }

    /**
     * Convenience method for XTL tag implementors to
     * check what levels of tracing are enabled.
     * 
     * @return an <code>int</code> indicating what levels are set
     */
    public static int getTraceLevels() {
	return levels;
    }
    
    /**
     * This sets the logger used by the XTL tree.   Note that it
     * overwrites the Tracer as well, so if you want to use a specific
     * Tracer, call this function first, and then the setTracer()
     * function.
     * <p>
     * The levels are recomputed here (same as init()).
     *
     * @param logger The Logger used for logging.
     * @see #setEarlyLogger(Logger logger, String levels)
     */
    public static void setLogger(Logger logger) {
	XTL.logger = logger;

	// Any tracer installed earlier through setTracer is discarded here.
	tracer = new Trace();
	levels = tracer.getLevels();
	if (levels != 0) {
	    log("Tracing: " + tracer.getNames());
	}
    }
    
    /**
     * Returns the Logger instance used for logging.
     * @return The Logger instance used for logging
     */
    public static Logger getLogger() {
	return logger;
    }

    /**
     * Sets the logger together with tracing levels given as a string,
     * and turns tracing on.
     *
     * @param logger Logger hardwired
     * @param levels the string containing tracing levels in standard 
     * format (such as &quot;ON,ERROR,XPATH,DOM&quot;
     * @see #setLogger(Logger logger)
     */
    public static void setEarlyLogger(Logger logger, String levels) {
	XTL.logger = logger;
	// The mask is built from the given string rather than the default Trace. isTracing is then
	// forced on, so the space lookups below emit their trace lines.
	tracer = new Trace(levels);
	setIsTracing(true);
	// The class qualifier is needed because the parameter named levels shadows the field.
	XTL.levels = tracer.getLevels();

	if (XTL.levels != 0) {
	    log("Tracing: " + tracer.getNames());
	}
    }

    /**
     * What is the current date?
     * @return The current date (String) used for logging
     * @see #logDateFormat
     */
    public static String currentDate() {
	return logDateFormat.format(new Date());
    }

    /**
     * Log a string.
     *
     * @param s The string logged.
     * @see #logLock
     */
    public static void log(String s) {
	// log and both trace methods lock on the same object, so concurrent messages reach the logger
	// one call at a time.
	synchronized (logLock) {
	    logger.log(s);
	}
    }

    /**
     * Log an exception.
     *
     * @param ex The <CODE>Exception</CODE> being logged.
     * @param location the location the <CODE>Exception</CODE> is logged.
     * @see #logLock
     */
    public static void log(Exception ex, String location) {
	synchronized (logLock) {
	    logger.log(ex, location);
	}
    }

    /**
     * Are the tracing levels specified?
     * @param level the level bits to check
     * @return If tracing is on.
     */
    public static boolean tracing(int level) {
	// Any shared bit counts. With levels = 256|512, tracing(512) and tracing(512|1024) are true
	// and tracing(1024) is false.
	return (level & levels) != 0;
    }

    /**
     * Trace out a message if any of the given levels is enabled.
     *
     * @param level the tracing level bits
     * @param s the string to log.
     * @see #logLock
     */
    public static void trace(int level, String s) {
	synchronized (logLock) {
	    // Only the mask is checked here, not isTracing. While levels is 0, which is its value
	    // before any tracer is loaded, tracer is never dereferenced.
	    if ((level & levels) != 0) {
		// The message is prefixed with the tracer's name for the given bits in square brackets.
		logger.log(("[" + tracer.getName(level) + "]: " + s));
	    }
	}
    }

    /**
     * Trace out an exception if any of the given levels is enabled.
     *
     * @param level the tracing level bits
     * @param ex the exception to log.
     * @see #logLock
     */
    public static void trace(int level, Exception ex) {
	synchronized (logLock) {
	    if ((level & levels) != 0) {
		logger.log(ex, ("XTL exception at level["
				     + tracer.getName(level) + "]"));
	    }
	}
    }

    /**
     * Generate an id based on the prefix.
     * @param prefix The prefix string the id is associated with.
     * @return The unique &quot;prefix&quot; + id .
     */
    public static synchronized String genId(String prefix) {
	// Post-increment returns the current count and then advances it, one caller at a time. One
	// counter serves every prefix: genId("a") then genId("b") gives "a1" then "b2".
	return (prefix + idCounter++);
    }

    /**
     * The counter starts at 1, so the first generated id ends in 1.
     */
    protected static int idCounter = 1;
    
    /**
     * Keeps an array of strings to use as paths into property spaces.
     * @see #getNamedString(String paramName, Spaces spaces, String dflt)
     * @see #getNamedValue(String paramName, Spaces spaces, Object dflt)
     */
    protected static String[] spacePaths = new String[0] ;
    
    /**
     * Specifies path to use as template directory.
     */
    protected static String templatePath = null ;
    
    /**
     * Sets the array of strings to use in fetching properties,
     * in decreasing level of specificity.
     * @see #getSpacePaths()
     * @param spacepaths the array of space paths
     */
    public static void setSpacePaths(String[] spacepaths) {
        // The array is stored as given, so later changes to the caller's array affect subsequent
        // lookups.
        spacePaths = spacepaths ;
    }
    
    /**
     * Returns the array of strings used in fetching properties.
     * @see #setSpacePaths(String[] spacepaths)
     * @return the array of space paths
     */
    public static String[] getSpacePaths() {
        return spacePaths ;
    }

    /**
     * Looks up <code>paramName</code> in each of the space paths in turn
     * and returns the first string value found.
     * @param paramName name of the property
     * @param spaces the spaces to search
     * @param dflt value returned when nothing is found
     * @return the value found, or <code>dflt</code>
     */
    public static String getNamedString(String paramName, Spaces spaces, String dflt) {
        if (spaces == null) {
            return dflt ;
        }
        // Paths are tried in array order, so an earlier, more specific path wins when several hold
        // the name. With the default empty array the default is returned at once.
        String[] paths = getSpacePaths() ;
        for (int i = 0; i < paths.length; i++) {
            String param = spaces.getStringValue(paths[i], paramName, null) ;
            if (param != null) {
                // isTracing only decides whether the message is built. trace still checks bit 512
                // against the current mask.
                if (isTracing)
                    XTL.trace(Trace.NAME_DETAIL, "getNamedString found " + paths[i] + "[" + paramName + "] = '" + param + "'") ;
                return param ;
            }
        }
        return dflt ;
    }

    /**
     * Looks up <code>paramName</code> in each of the space paths in turn
     * and returns the first value found.
     * @param paramName name of the property
     * @param spaces the spaces to search
     * @param dflt value returned when nothing is found
     * @return the value found, or <code>dflt</code>
     */
    public static Object getNamedValue(String paramName, Spaces spaces, Object dflt) {
        if (spaces == null) {
            return dflt ;
        }
        String[] paths = getSpacePaths() ;
        for (int i = 0; i < paths.length; i++) {
            // This mirrors getNamedString but uses getValue, so non-string values are returned as
            // they are.
            Object param = spaces.getValue(paths[i], paramName, null) ;
            if (param != null) {
                if (isTracing)
                    XTL.trace(Trace.NAME_DETAIL, "getNamedValue found " + paths[i] + "[" + paramName + "] = '" + param + "'") ;
                return param ;
            }
        }
        return dflt ;
    }
    
    protected static SAXHandler handler = null ;
    protected static SAXHandler strHandler = null ;
    protected static DOMImplementation outputDOMImpl = null ;
    protected static Hashtable templates = new Hashtable() ;
    protected static Hashtable modTimes = new Hashtable() ;

    /**
     * Template calls below delegate here. While this is null they return null or false.
     */
    protected static TemplateManager templateManager = null ;    
    public static boolean dynamicUpdates = true ;
    
    // default tag class set
    public static String defaultTagClasses() {
	return "com.meltatra.xtl.core.DOMClasses";
    }
    
    public static void setTemplatePath(String path) {
        templatePath = path ;
    }
    
    public static void setDocHandler(SAXHandler _handler) {
        handler = _handler ;
    }

    public static void setStrHandler(SAXHandler _handler) {
	strHandler = _handler ;
    }

    // only set when a calling servlet is given
    public static void setOutputDOMImpl(DOMImplementation _dBuilder, HttpServlet xServlet) {
		// The call is ignored when no servlet is passed, which leaves any earlier implementation
		// in place.
		if (xServlet != null) 
		    outputDOMImpl = _dBuilder ;
    }

    public static DOMImplementation getOutputDOMImpl() {
		return outputDOMImpl ;
    }

    public static void setTemplateManager(TemplateManager _templMgr) {
	templateManager = _templMgr ;
    }

    public static TemplateManager getTemplateManager() {
	return templateManager ;
    }

    /**
     * The method is synchronized on the class, so template lookups run one at a time.
     */
    public static
    synchronized
    Document getTemplate(String uri, Spaces spaces)
    throws SAXParseException, FileNotFoundException, IOException, SAXException {
	Document result = null ;
	if (templateManager != null) {
	    result = templateManager.getTemplate(uri, spaces);
	}
	return result ;
    }

    public static
    synchronized Document getTemplateAbsolute(String url)
    throws SAXParseException, FileNotFoundException, IOException, SAXException {
	Document result = null ;
	if (templateManager != null) {
	    result = templateManager.getTemplateAbsolute(url);
	}
	return result ;
    }

    public static boolean dumpTemplates(String destDir, String configName) {
	// Without a manager nothing is written and false is returned. restoreTemplates behaves the
	// same way.
	if (templateManager != null) 
	    return templateManager.dumpTemplates(destDir, configName) ;
	return false ;
    }

    public static boolean restoreTemplates(String configName) {
	if (templateManager != null) 
	    return templateManager.restoreTemplates(configName) ;
	return false;
    }
    
    // For XTL.getXtlProperty.
    static XtlPropertiesManager xtlPropertiesManager = null ;
    
    /**
     * Allows installation of a special interface for satisfying
     * XTL.getXtlProperty(String propname, String dflt) calls.
     * @see #getXtlProperty(String paramName, String dflt)
     */
    public static void setXtlPropertiesManager(XtlPropertiesManager xtlMgr) {
        xtlPropertiesManager = xtlMgr ;
    }
    
    /**
     * Utility accessor function that gets XTL property values
     * through the installed XtlPropertiesManager.
     * @param paramName name of the desired property
     * @param dflt value returned when no manager is installed
     * @see #setXtlPropertiesManager(XtlPropertiesManager xtlMgr)
     */
    public static String getXtlProperty(String paramName, String dflt) {
        if (xtlPropertiesManager != null) {
	    // The default is passed through, so the manager decides whether to fall back to it.
	    return xtlPropertiesManager.getXtlProperty(paramName, dflt);
        }
        return dflt ;
    }

    public static String cwd() {
	File f = new File(".");
	String s = "";
	try {
	    // getCanonicalPath resolves "." to an absolute path.
	    s = f.getCanonicalPath();
	    if (s != null) {
            // Backslashes become forward slashes, for example C:\work\app becomes C:/work/app.
            s = s.replace('\\', '/');
	    }
	} catch (Exception e) {
	    // On failure the error is logged and the initial empty string is returned.
	    log("XTL.cwd failure: " + e);
	}
	return s;
    }

    // Builds a Locale from an Accept-Language style value
    // (language-tag = primary-tag [ "-" subtag ]).
    public static Locale localeFromAccept(String accept) {

	//
	// out of a bunch of comma-separated values, we pick the first
	// one.
	//

	int x = accept.indexOf(',');
	// Only the entry before the first comma is used, so "fr-ca, en" yields "fr-ca".
	String accept0 = (( x == -1) ? accept.trim() :
			  accept.substring(0,x).trim());

	//
	// the Subtag used is optional, so we need to look in two places
	//
	x = accept0.indexOf('-');
	// Case mapping uses fixed en_US rules, so the result does not vary with the JVM default
	// locale.
	Locale enUS = new Locale("en","US");
	if ( x == -1 ) {
	    return new Locale(accept0.toLowerCase(enUS),"");
	} else {
	    // "fr-ca" becomes Locale("fr", "CA"). Without a hyphen, "de" becomes Locale("de", "").
	    return new Locale(accept0.substring(0,x).trim().toLowerCase(enUS),
			      accept0.substring(x+1).trim().toUpperCase(enUS));
	}
    }

    /**
     * Convenience method to get locale from Spaces
     */
    public static Locale getLocale(Spaces spaces) {
	// Any value under "no-locale" in the local space takes precedence over both stored locales.
	String noLocale = spaces.getStringValue(("local"), ("no-locale"), null);
	if (noLocale != null) {
	    // Using default locale, so don't consider any other locale
	    return null;
	}

	// The element locale is checked before the client locale. Both values must be Locale objects
	// because they are cast directly.
	Locale locale = (Locale) spaces.getValue("local", "elem-locale", null);
	if (locale != null) {
	    return locale;
	}

	return (Locale)spaces.getValue("local","client-locale",null);
    }
    
    
    public static String getLocaleSuffix(Spaces spaces){
	    // An explicit suffix in the local space is returned without looking at any locale.
	    String locSuf = spaces.getStringValue("local", "locale.suffix", null) ;
	    if (locSuf != null) return locSuf;
	    
	    Locale locale = getLocale(spaces) ;
	    if (locale == null)
		locale = Locale.getDefault();

	    String szLang = locale.getLanguage();
	    String szCtry = locale.getCountry();
	    String szVar = locale.getVariant();
	    // Parts are added only in nesting order: Locale("fr", "CA") gives "_fr_CA" and
	    // Locale("fr") gives "_fr". An empty language leaves locSuf null, and null is returned.
	    if (szLang != null && szLang.length() > 0) {
		locSuf = "_"+szLang ;
		if (szCtry != null && szCtry.length() > 0) {
		    locSuf = locSuf + "_"+szCtry;
		    if (szVar != null && szVar.length() > 0) {
			locSuf = locSuf + "_"+szVar;
		    }
		}
	    }
	    
	    return locSuf;
    }
    
    // Loads a properties set, caching the resolved name under
    // "propertyAliases" in the spaces.
    public static Properties pullPropertiesThruSpaceCache(String fname, Spaces spaces) {

	Properties props = null ;

	// The "propertyAliases" space acts as a cache from requested names to the names of loaded
	// property sets.
	String myAlias = spaces.getStringValue("propertyAliases", fname, null) ;

	// see if we have a mapping "app-id.xxxx" => "concrete.xxxx", and
	// if so we should use the concrete xxxx instead of "app-id.xxxx"
 
        if ( myAlias == null && fname.startsWith("app-id")) {
	    // substring(6) drops the six-character "app-id" marker. With a local app-id of "shop",
	    // "app-id.messages" becomes "shop.messages", and the alias lookup is repeated under that
	    // name.
	    fname = spaces.getStringValue("local","app-id",null) + fname.substring(6);
	    	myAlias = spaces.getStringValue("propertyAliases",fname, null);
		}

        if (isTracing)
  	    XTL.trace(Trace.EVAL_DETAIL2,"XTL.pullPropsThruSpaceCache("+fname+") alias = "+myAlias) ;

	if ( myAlias != null ) {
	    // A cached alias resolves to an already loaded set. A null result falls through to a fresh
	    // load.
	    props = com.meltatra.properties.Properties.lookupViaAlias(myAlias);

	}

	if (props == null ) {  // i.e. null is the return from lookupViaAlias
	    props = com.meltatra.properties.Properties.getProperties(fname,
								    XTL.getLocale(spaces));

	    // The loaded set's name is recorded under the resolved name, so the next call with this
	    // name takes the alias path.
	    spaces.setValue("propertyAliases", fname, props.getName() );
                                            
	    // also need to set put this same set of properties in for the
	    // default names of the app-id. 
                                        
	    String appId = spaces.getStringValue("local","app-id", null);
	    if ( appId != null && fname.startsWith(appId)) {
		// "shop.messages" is also recorded as "app-id.messages", so requests that use the
		// unsubstituted name hit the cache directly.
		String unsubName = "app-id"+ fname.substring(appId.length());

		spaces.setValue("propertyAliases",unsubName,props.getName());
	    }	
	}
        return props;
    }

    public static void setDynamicUpdates(boolean dynamicUpdates) {
	// The flag is stored here and read back through getDynamicUpdates.
	XTL.dynamicUpdates = dynamicUpdates ;
	}

    public static boolean getDynamicUpdates() {
       return dynamicUpdates ;
    }
    
    // Finds findMe at or after start, skipping occurrences preceded by a backslash.
    public static int nonEscapedIndexOf(String str, char findMe, int start) {
	// Starting at start - 1 makes the first indexOf search begin exactly at start.
	int place = start - 1;
	while (true) {
	    // Each search resumes just past the previous hit. For "a\,b,c" from 0, the comma at 2
	    // follows a backslash and is skipped, so 4 is returned.
	    place = str.indexOf(findMe, place + 1);
	    if (place == -1)
		return -1;
	    // we should check if the character before place is a "\"
	    if (place == 0 || str.charAt(place - 1) != '\\')
		return place;
	}
    }
}
