/*
 * Keeps a process-wide registry of named, locale-specific property sets in static hashtables
 * (cache, aliases, history and loaded entries) and loads missing ones through pluggable file and
 * directory managers, tried in an order set by the search mode. A lookup adds the locale's
 * language, country and variant to the base name, checks the alias cache, asks the managers, then
 * drops the last locale part and retries, recording an alias from each longer name to the one
 * found. Each instance keeps literal values, and fills a second table lazily with their
 * substituted results. A "$name$" reference is resolved against the requested object and its
 * defaults chain, the current directory or JVM system properties. The managers and logger must be
 * set before lookups, or loads return null.
 */
package com.meltatra.properties;

import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.net.URL;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Vector;

/**
 * The Properties class provides an overall manager for the Properties database.
 */
public class Properties {
    
    /**
     * When null, both log methods drop their messages.
     */
    static Logger logger = null;
    static boolean initialized = false;
    
    /**
     * Suffix of the key that holds the description of a property.
     */
    public static final String descriptionSuffix = "$DESC";

    /**
     * Suffix of the key that marks a multi-valued property.
     */
    public static final String multiValuedSuffix = "$MULTI";

    /**
     * This string is used to construct the name of a properties given the properties name and a locale.
     */
    public static final String localeSeparator = "_";
    
    // all Properties objects read in from disk
    static Hashtable propertiesCache = new Hashtable();

    // all Properties objects ever put in the cache
    static Hashtable history = new Hashtable();
    
    // aliases of properties names to an actual Properties object
    static Hashtable aliases = new Hashtable();
    
    // this is the preference properties manager
    static PropertiesManager propertiesMgr = null;

    // all Properties objects read in from disk
    static Hashtable loadedProps = new Hashtable();

    // the file oriented Properties Manager
    static PropertiesIOManager fileMgr = null;
    
    // the directory oriented Properties Manager
    static PropertiesIOManager dirMgr = null;

    // When looking for properties, search dirs or files first
    public static final int MODE_DEVELOPMENT = 0;  
    /**
     * Any mode value other than MODE_DEVELOPMENT, not only this one, makes loadProps and save try
     * the directory manager before the file manager.
     */
    public static final int MODE_PRODUCTION = 1; 
    
    // the search mode.  Hard coaded for now.  It has to live somewhere
    static int mode = MODE_DEVELOPMENT;
    
    //------ everything above here should be elsewhere
    MultiStringTable values;
    /**
     * unsubValues holds literal values as set or added; values caches their substituted results,
     * filled by getPropertyObject when a lookup starts on this object.
     */
    MultiStringTable unsubValues;
    
    /**
     * Consulted only when a lookup passes inherit as true; setDefaults rejects only a direct
     * self-reference.
     */
    Properties defaults = null; 
    String propertiesComment = null; 
    String name = null; 
    String directory = null; 
    /**
     * Set by copyProperties to the name of the properties that were copied.
     */
    String siblingName = null;

    // these are only really used when loading and saving to disk.
    boolean hidden = false;
    boolean system = false;
    boolean readOnly = false;
    boolean overrides = false;

    /**
     * When null at save time, save picks the file or directory manager by search mode and keeps
     * that choice for later saves.
     */
    PropertiesIOManager ioMgr = null; 
  
  // ------------------------------------- static methods ----------------------------------------------
  
    /* get current working directory as string, using forward slashes */
    static String cwd() { 
        // Returns the canonical path of "." with backslashes turned to forward slashes, so
        // "C:\work" becomes "C:/work"; on failure it prints the trace and returns "", which
        // substitute then inserts for "$CWD$".
        File f = new File(".");
        try {
            String s = f.getCanonicalPath();
            s = s.replace('\\','/');
            return s;
        } 
        catch (Exception ex) { 
        ex.printStackTrace(); 
        return ""; 
    }
    }
    
    /* logging mechanisms to be used within Properties */
    static void log(String message) {
        // Prefixes "[PROP]: " to the message; the exception variant below passes its message
        // unprefixed.
        if (logger!= null)
            logger.log("[PROP]: " + message) 
            ;
    }

    /* logging mechanisms to be used within Properties */
    static void log(Exception ex, String message) {
        if (logger!= null)
            logger.log(ex, message) ;
    }

    /**
     * Set the preferences manager for all Properties objects.  
     * Note that if a PropertiesManager has been set, resource lookups and resynchs defer to it.
     *
     * @param propMgr the PropertiesManager
     */

    public static void setPropertiesManager(PropertiesManager propMgr) {
        // While non-null, getResource returns only this manager's answer, and resynch also calls
        // its resynch after the local flush.
        propertiesMgr = propMgr;
    }
    
    /**
     * Get the preferences manager for all Properties objects.  
     * @return the PropertiesManager
     */

    public static PropertiesManager getPropertiesManager() {
        return propertiesMgr;
    }

    /**
     * Set the Properties File manager to be used by all properties that are created. 
     * @param mgr the file manager.
     *
     */
    public static void setFileManager(PropertiesIOManager mgr) {
        // Read by loadProps and save; a null value just means that kind of load or save is
        // skipped.
        fileMgr = mgr;
    }
    
    /**
     * Get the stored Properties File manager (if any).
     * @return the file manager
     *
     */
    public static PropertiesIOManager setFileManager() {
        // Despite its name, this no-argument overload returns the stored file manager and changes
        // nothing.
        return fileMgr;
    }
  
    /**
     * Set the Directory manager to be used by all properties that are created. 
     * @param mgr the directory manager.
     *
     */
    public static void setDirectoryManager(PropertiesIOManager mgr) {
        dirMgr = mgr;
    }
    
    /**
     * Get a stored directory manager (if any).  
     * @return the directory manager
     *
     */
    public static PropertiesIOManager getDirectoryManager() {
        return dirMgr;
    }


    /**
     *  Set the mode for how properties will be searched for.
     * 
     *  The mode indicates the order in which files and directories will be searched for properties. 
     *  In development mode, files are first, whereas in production mode, directories are.
     *
     *  @param searchMode Properties.MODE_PRODUCTION or Properties.MODE_DEVELOPMENT
     *
     */
    public static void setSearchMode(int searchMode) {
	// No check is made on the value; see the note on MODE_PRODUCTION for how other numbers behave.
	mode = searchMode;
    }
  
    /**
     *  Get the mode for how properties will be searched for.
     * 
     *  The mode indicates the order in which files and directories will be searched for properties. 
     *  In development mode, files are first, whereas in production mode, directories are.
     *
     *  @return  Properties.MODE_PRODUCTION or Properties.MODE_DEVELOPMENT
     *
     */
    public static int getSearchMode() {
        return mode;
    }

    /**
     *  Set an interface for getting logging information.
     */
    public static void setLogger(Logger lgr) {
	// The logger is assigned before logging so this message goes to the new logger; passing null
	// silences it.
	logger = lgr;
	log("Properties.setLogger to " + lgr);
    }
    
    /**
     * Return the URL that represents this resource.  
     * If a properties manager is currently in use, defer to the
     * properties manager.
     *
     * @param resource The name of the resource to search for.
     *
     */

    public static URL getResource(String resource) {
        // Once a properties manager is set, the class loader is never consulted.
        if (propertiesMgr != null){
            return propertiesMgr.getResource(resource);
        }

        // Resolves the Class object once and keeps it in propertiesClass; classForName throws
        // NoClassDefFoundError if the lookup fails.
        Class c = propertiesClass == null ? (propertiesClass = classForName ("com.meltatra.properties.Properties")) : propertiesClass;
        ClassLoader cl = c.getClassLoader();
        // A null class loader means the bootstrap loader, so the call falls back to
        // Class.getResource, which treats names without a leading "/" as relative to this class's
        // package.
        return (cl != null ? cl.getResource(resource) : c.getResource(resource)); 
    }
    
  
    /**
     *  Dump the cache, causing a rebuild of all dynamic properties files.
     */ 
    public static void resynch() {
	// Only propertiesCache and loadedProps are replaced; aliases and history survive, so later
	// lookups miss the cache and load again through the managers.
	Properties.flushPropertiesCache();
        if (propertiesMgr != null) {
            propertiesMgr.resynch();
        }
    }

    /**
     * Returns the smallest index at or after offSet holding '.', '_' or '-', or -1 if none exists
     * or offSet is past the end; for "a-b.c" from 0 it returns 1, the hyphen.
     */
    static int nextLDAPChar(String s, int offSet) {
        if (offSet >= s.length())
            return -1;
        int dot = s.indexOf('.', offSet);
        if (dot == -1)
            dot = Integer.MAX_VALUE;
        int under = s.indexOf('_', offSet);
        if (under == -1)
            under = Integer.MAX_VALUE;
        int hyphen = s.indexOf('-', offSet);
        int ans;
        if (hyphen == -1)
            hyphen = Integer.MAX_VALUE;
        
        // Integer.MAX_VALUE stands for "not found" so a missing character never wins a comparison;
        // distinct characters cannot share an index, so only that all-missing case ties.
        if (dot == Integer.MAX_VALUE && under == Integer.MAX_VALUE && hyphen == Integer.MAX_VALUE)
            ans = -1;
        else if (dot < under && dot < hyphen)
            ans = dot;
        else if (under < dot && under < hyphen)
            ans = under;
        else
            ans = hyphen;
        return ans;
    }
      
    /**
     * Finds the first c at or after pos that is not directly after a backslash, or -1; for s
     * "a\$b$" and '$' from 0, index 2 is skipped as escaped and 4 is returned.
     */
    static int nonEscapedIndexOf(String s, char c, int pos) {
        if (s == null)
            return -1;

        // Starting one before pos lets the first indexOf call search from pos itself.
        int i = pos - 1;

        while (true) {
            i = s.indexOf(c, i + 1);
            if (i == -1)
                return -1;
            if (i != -1) {
                // A match at index 0 has no preceding character, so it cannot be escaped.
                if (i == 0)
                    break;
                if (s.charAt(i - 1) == '\\')
                    continue;
                break;
            }
        }
        
        return i;
        }

      
    /**
     * Get the names of all the Properties objects currently in memory.
     * @return an enumeration of the properties that are in memory.
     *
     */
      
    public static Enumeration getPropertiesNames() {
          // Empty right after flushPropertiesCache(), since that replaces the table.
          return propertiesCache.keys();
      }
    
    /**
     * Get the names of all the Properties objects ever put in the cache.
     * @return an enumeration of all properties that have been used.
     *
     */

    public static Enumeration getPropertiesNamesHistorical() {
        // Neither flush method touches history, so this also lists names whose objects have been
        // dropped from the cache.
        return history.keys();
    }

    /**
     * Get the number of registered Properties objects that exist
     * @return a count of the number of properties that have been loaded.
     *
     */
      
    public static int getNumberOfProperties() {
        // Counts alias entries, not objects: loading "app" for en_US when only "app" exists
        // records "app", "app_en" and "app_en_US", all pointing at one object, so the count is 3.
        return aliases.size();
    }
 
    /**
     * Instantiate a new Properties object, register it, and cache it. 
     * @param name: the name of the properties.
     * @param directory: the parent directory (if any) of this directory.
     * @return a new Properties object that's registered.
     *
     */

    public static Properties makeProperties(String name, String directory) {
        // if the properties name already exists, return an error  
        if (aliases.get(name) != null) {
            // A name counts as taken if it is any alias, including one made by locale fallback;
            // the caller gets null and only a log line.
            log("Properties name collision = " + name);
            return null;
        }
        // make a new Properties object, and associate it with the current directory
        Properties props = new Properties(name, directory);
        // Caches the new object, aliases its name to itself and records it in history.
        putInCache(name, props);
        return props;
    }
      
    /**
     * Instantiate a new Properties object, register it, and cache it. 
     * @param name: the name of the properties.
     * @return a new Properties object that's registered.
     *
     */

    public static Properties makeProperties(String name) { 
        return makeProperties(name, null);
    }
    
    /**
     * Instantiate a new Properties object, using an existing set of locale based properties, register it, and cache it. 
     * @param fromName: the name of the source properties object being copied.
     * @param toName: the last portion of the name of this properties object (also used to construct the filename).
     * @param loc: the locale of the sibling properties
     * @return a new Properties object that's registered.
     *
     */

    public static Properties copyProperties(String fromName, String toName, Locale loc) {
        // get the source properties
        Properties props = getProperties(fromName, loc);
        // The source goes through locale fallback, so it may be a more general properties than
        // fromName plus the locale.
        if (props == null) {
            log("Can't copy props: " + fromName + ": properties doesn't exist");
            return null;
        }
        // make a a clone of the source properties
        Properties newProps = null;
        // The clone copies both value tables, comment, name and flags, but shares the same
        // defaults object; directory, siblingName and ioMgr are not copied.
        newProps = (Properties)props.clone();
      
        // construct an absolute name for the new properties object by replacing
        // the last dotted part of the source name.
      
        int lastDot = fromName.lastIndexOf(".");
        // Replaces the last dotted part of the source name: "a.b.c" with toName "d" gives "a.b.d",
        // and a name without a dot gives just "d".
        String newFullName = (lastDot == -1 ? toName : fromName.substring(0, lastDot + 1) + toName);
        // mark the sibling, reset the name, cache the new properties
        newProps.name = newFullName;
        newProps.siblingName = fromName;
        // Unlike makeProperties, no collision check is made; an entry already cached under
        // newFullName is replaced.
        putInCache(newFullName, newProps);
        return newProps;
    }
    
    /**
     * Get a Properties object for this named Properties. 
     * Optimize by looking up any hash reference, then
     * searching for the more general properties.
     *
     * The name is extended with the language, country and variant of the locale;
     * if no properties exist for that name, the last locale part is dropped and
     * the search is repeated.
     * @param name: the name of the properties to be looked up.
     * @param locale: the Locale variable that describes the locale (language, country, and variant).
     * @return a Properties object for the specified locale.
     *
     */
      
    public static Properties getProperties(String name, Locale locale) {
        // A null base name yields null before any locale work.
        if (name == null) 
            return null;
        
        // A null locale falls back to the JVM default locale.
        if (locale == null)
            locale = Locale.getDefault();
        
        String lang = locale.getLanguage();
        String place = locale.getCountry();
        String variant = locale.getVariant();
        String fullName = name;

        // Country is added only after a non-empty language, and variant only after a non-empty
        // country; name "msgs" with Locale("fr","CA") becomes "msgs_fr_CA".
        if (lang != null && lang.length() > 0) {
            fullName +=  localeSeparator + lang;
            if (place != null && place.length() > 0) {
                fullName +=   localeSeparator + place;
                if (variant != null  && variant.length() > 0) 
                    fullName +=   localeSeparator + variant;
            }
        }
        // The base name is passed along as the point where the fallback search stops.
        return getProperties(name, fullName, locale);
    }
    
    /**
     * Synchronized on the class, so loads are serialized; the cache is checked again under the
     * lock so a caller that waited gets the object another thread just loaded instead of loading
     * it twice.
     */
    static synchronized Properties loadProps(String startName, String fullName, Locale locale) {
		try {
			// look for the altered property in the hash table.
	        Properties props = lookupViaAlias(fullName);
			if (props != null)
			    return props;
		
			// Development mode tries the file manager and then the directory manager; any other
			// mode reverses the order, and the second is asked only when the first returns null.
			if (mode == MODE_DEVELOPMENT) {
				// try looking for the properties on the disk and load a new one if needed
				if (fileMgr != null)
					props = fileMgr.load(fullName, locale, startName);
				if (props == null && dirMgr != null)
					props = dirMgr.load(fullName, locale, startName);
			} 
			else {
				// try looking for the properties on the disk and load a new one if needed
				if (dirMgr != null)
					props = dirMgr.load(fullName, locale, startName);
				if (props == null && fileMgr != null)
					props = fileMgr.load(fullName, locale, startName);
			} 
		
			// The object is cached under the requested full name, not under its own getName(), and
			// also recorded in loadedProps.
			if (props != null) {
				putInCache(fullName, props);
				loadedProps.put(fullName, props);
			}
	  	    return props ;
	    } catch (Exception e) {
		    // Any exception from a manager is printed and null returned, so the caller goes on to
		    // the next shorter name.
		    e.printStackTrace();
	    }
	    return null;
    }
    
    /**
     * Recursive fallback: tries fullName, then fullName minus its last "_" part, until reaching
     * startName; "msgs_fr_CA" tries "msgs_fr" and then "msgs".
     */
    static Properties getProperties(String startName, String fullName, Locale locale) {
		try {
	        Properties props = null;
	        // look for the altered property in the hash table.
			props = lookupViaAlias(fullName);
            // This cache check runs outside the lock; loadProps repeats it while holding the lock.
            if (props != null)
                return props;

            props = loadProps(startName, fullName, locale);
            if (props != null)
                return props;
	         
		    // nothing found under this name: unless it is the base name,
		    // try again with a shorter, more general properties name
		    if (fullName.equals(startName))
			    return null;
		
		    // Reached only when fullName is longer than the base name; a name with no separator
		    // ends the search.
		    int i = fullName.lastIndexOf(localeSeparator);
		    if (i == -1)  
		        return null;
	        // Strips everything from the last separator on, so "msgs_fr_CA" becomes "msgs_fr".
	        String newName = fullName.substring(0, fullName.lastIndexOf(localeSeparator));
            // The recursive call records its own alias before returning, so every intermediate
            // name ends up aliased as well.
            props = getProperties(startName, newName, locale);
		
            // if the properties does not exist, 
            // then  return null to avoid an infinite recursion
            if (props == null)
                return null;
		            
		    // set a hash alias between the new name and the one found
		    addAlias(fullName, props.getName());
	  	    // After the alias from fullName to the found object's name is recorded, later lookups
	  	    // of fullName resolve in lookupViaAlias without asking the managers, as long as that
	  	    // name is a key of propertiesCache.
	  	    return props ;
	    } 
	    catch (Exception e) {
		    // Exceptions end this level of the search with null, and the caller treats that as not
		    // found.
		    e.printStackTrace();
	    }
	    return null;
    }
      
      
    // put a properties in the cache and create an alias 
    // from its name to itself
    static void putInCache(String key, Properties props) {
        // A null key or object is ignored, so nothing is aliased or recorded in history.
        if (key == null || props == null)
            return;
        propertiesCache.put(key, props);
        // The self-alias lets flushPropertiesCache(name) find and remove it with the other aliases
        // to this name.
        addAlias(key, key);
        history.put(key, props);
    }
  
  // add an alias for a property
  static void addAlias(String alias, String name) {
    // Null on either side leaves the table unchanged, since a Hashtable cannot hold null keys or
    // values.
    if (alias == null || name == null)
      return;
    aliases.put(alias, name);
  }
  
    // lookup a properties with a key that might be an alias
    public static Properties lookupViaAlias(String alias) {
        // Looks the alias up directly, then follows at most one step through aliases; alias
        // targets are treated as cache keys and not resolved further.
        Properties props = null;
        if (alias != null) {
            // look for alias properties in the hash table
            props = (Properties)propertiesCache.get(alias);
            // if it fails, look up the canonical name in the aliases, then get that
            if (props == null) {
               String key = (String)aliases.get(alias);
                if (key != null)
                    props = (Properties)propertiesCache.get(key);
            }
        }
        return props;
    }

    /**
     * Drops one cached entry, its loadedProps record keyed by the object's own name, and every
     * alias whose target equals name; history is left unchanged.
     */
    public static void flushPropertiesCache(String name) {
        Properties props = null;

        if  (name == null) return;
        if ((props = (Properties)propertiesCache.get(name)) != null) {
        String propsName = props.name;
        // loadedProps entries were stored under the requested name, so this removal uses the
        // object's name, which may be a different key.
        loadedProps.remove(propsName);
        }

 
        propertiesCache.remove(name);

        Enumeration keys = aliases.keys();
        while (keys.hasMoreElements()) {
        String key = (String)keys.nextElement();
        // Removes the self-alias and all fallback aliases to name, so in the "app" example
        // flushing "app" also drops "app_en" and "app_en_US".
        if (((String)aliases.get(key)).equals(name))
            aliases.remove(key);
        }
    }

    /**
     * Remove all properties files from the cache.
     */ 
    public static void flushPropertiesCache() {
        // New tables replace the old ones; aliases are kept but now point at names not in the
        // cache, so lookupViaAlias returns null until a reload re-caches them.
        propertiesCache = new Hashtable();
        loadedProps = new Hashtable();
    }

    /**
     * Get a property given the properties name, a property name, and a default value, using the default locale.
     * @param propertiesName: the base name of the properties
     * @param propertyName: the name of the property being looked up.
     * @param dflt: the default if the property cannot be found
     * @return the property value or the specified default value if the property cannot be found.
     *
     */
      
    public static String getProperty(String propertiesName, String propertyName, String dflt) {
	//  Hard coaded to use the default locale if none is specified.
    return getProperty(propertiesName, null, propertyName, dflt, false, true);
    }
    
    /**
     * Get a property given the properties name, a locale, a property name, and a default value.
     * @param propertiesName: the base name of the properties
     * @param locale: The language, country, and variant to be looked up
     * @param propertyName: the name of the property being looked up.
     * @param dflt: the default if the property cannot be found
     * @return the property value or the specified default value if the property cannot be found.
     *
     */
      
    public static String getProperty(String propertiesName, Locale locale, String propertyName, String dflt) {
        // Asks for substitution and inheritance, as the three-argument form also does.
        return getProperty(propertiesName, locale, propertyName, dflt, false, true);
    }

    /**
     * Get a property given the properties name, a locale, a property name, and a default value.
     * 
     * A convenience static method.
     * 
     * @param propertiesName: the base name of the properties
     * @param locale: The language, country, and variant to be looked up
     * @param propertyName: the name of the property being looked up.
     * @param dflt:  The default if the property cannot be found.
     * @param unsub: Unsubtituted.  
     *               The unsubstituted value is the literal value of the property as it is found in the Properties file.  
     *               If the literal value includes substitution variables, then setting or clearing this flag 
     *               will optionally substitute values for these variables. 
     * @param inherit: does it inherit values?
     * 
     * @return:  the property value or the specified default value if the property cannot be found.
     *
     */
    public static String getProperty(String propertiesName, Locale locale, String propertyName, String dflt, boolean unsub, boolean inherit) {
        // Missing names give the caller's default rather than null.
        if (propertiesName == null || propertyName == null)
            return dflt;
    	    
        Properties props = getProperties(propertiesName, locale);
        // No properties found even after locale fallback also gives the default.
        if (props == null)
           return dflt;
        // dflt is returned only when the key is absent; a key whose value is the empty string
        // comes back as null, not as dflt.
        String val = props.getProperty(propertyName, dflt, unsub, inherit);
        return val ;
    }
       
    /**
     * Create a copy of this properties.
     * @return : a copy of the Properties object.
     *
     */
      
    public Object clone() {
        // Used only by clone; starts from the no-argument constructor, which makes both tables
        // empty.
        Properties clone = new Properties();
        clone.values = (MultiStringTable) this.values.clone();
        clone.unsubValues = (MultiStringTable) this.unsubValues.clone();
        clone.defaults = defaults;
        clone.propertiesComment = this.propertiesComment;
        clone.name = this.name;
        clone.hidden = this.hidden;
        clone.system = this.system;
        clone.overrides = this.overrides;
        clone.readOnly = this.readOnly;
        return clone;
    }
         
    /**
     * Package-private; leaves name and directory null, which clone then fills in from the source.
     */
    Properties()  {
	    values = new MultiStringTable();
	    unsubValues = new MultiStringTable();
    } 

    /**
     * Create a new empty properties.
     * @param name: the name of the properties.
     */

    public Properties(String name) {
        this(name, (String)null);
    }
  
    
    /**
     * Create a new Properties with a specified directory.
     * @param name: the name of the properties.
     * @param directory: the directory where the properties can be found. 
          The directory is used to differentiate properties with the same name that exist in different trees.
     */

    public Properties(String name, String directory) {
        // Delegates to the no-argument constructor first so both value tables exist before any
        // property is set.
        this();
        this.name = name;
        this.directory = directory;
    }
    
    /**
     * Create a new Properties with a default set of properties.
     * @param name: the name of the properties.
     * @param defaults: the properties to be used as supplemental properties.
     */
      
    public Properties(String name, Properties defaults) {
        // Chains to the name-only constructor, so directory stays null.
        this(name);
        this.defaults = defaults;
    }
   

    /**
     * Get the comment associated with this properties.
     * @return: the comment describing the properties.
     *
     */

    public String getPropertiesComment() {
        return propertiesComment;
    }
          
    /**
     * Set the comment for this properties:
     * @param: a comment describing the properties.
     */ 
    public void setPropertiesComment(String comment) {
        this.propertiesComment = comment;
    }
    
    /**
     * Is the properties hidden?
     * @return: true if the properties is hidden.
     */

    public boolean hidden() {
        return hidden;
    }

    /**
     * Is the properties a system properties: 
     * @return: true if the properties is a system properties.
     */
      
    public boolean system() {
        return this.system;
    }


    /**
     * Is the properties read only. 
     * @return: true if the properties can't be modified.
     */
      
    public boolean readOnly() {
        return readOnly;
    }
      
    /**
     * Get the name of the properties. 
     * @return: The Properties object name.
     */
      
    public String getName() {
        return name;
    }
	  
    /**
     * Get the fully specified path of the properties. 
     * @return: The directory and name of the Properties object, or only the name if there is no directory.
     */
      
    public String getFullPath() {
		if (directory != null) {
			// Directory "conf" with name "app" gives "conf/app".
			return directory + "/" + name ;
		}
		else
			return name;
    }

    /**
     * Set the name of the properties.  The directory/parent is not affected.
     * @param name: The Properties name.
     */
      
    public void setName(String name) {
        this.name = name;
    }
    
    /**
     * Get the manager to be used to load and save the Properties object.
     */ 
    
    public PropertiesIOManager getIOManager() {
        return ioMgr;
    }

    /**
     * Set the manager to be used to load and save the Properties object.
     */ 
    
    public void setIOManager(PropertiesIOManager mgr) {
        this.ioMgr = mgr;
    }
  
    /**
     * Get the supplemental Properties object associated with this one.
     * @return: The default properties.
     *
     */
    public Properties getDefaults() {
        return defaults;
    }
  
    /**
     * Set the supplemental Properties object associated with this one.
     * @param: The default properties.
     *
     */
      
    public void setDefaults(Properties dflts) {
        // Only a direct self-reference is rejected; a longer chain such as a to b to a is
        // accepted.
        if (dflts == this)  {
            log("Properties.setDefaults(" + dflts.getName() + ") CREATES A DEFAULTS LOOP");
            return;
        }
        // should we test for default loops?
        defaults = dflts;
    }
  
    /**
     * Set the raw value of a property to a new value
     * @param key: The property name, 
     * @param value:  The value.
     *
     */
      
    public void setPropertyValue(String key, String value) {
        // Clears the cached substituted value as well as the literal ones, so the next lookup
        // substitutes the new single value.
        values.clear(key);
        unsubValues.clear(key);
        unsubValues.add(key, value);
    }
    
    /**
     * Get the names of the properties.
     * @return: an enumeration of all the property names.
     *
     */
      
    public Enumeration getPropertyNames() {
        // Keys of the literal table, so every name set or loaded is listed, read or not.
        return unsubValues.keys();
    }
  
    /**
     * Add a new unsubstituted value for the Property
     * @param key: The property name, 
     * @param value: The new value.
     *
     */
      
    public void addPropertyValue(String key, String value) {
        // Appends to the literal values and drops the key's cached substituted values, so the next
        // lookup substitutes them all.
        values.clear(key);
        unsubValues.add(key, value);
    }
    
    /**
     * Get a property.  Uses the default value of null.
     * @param key: The property name.
     * @param return the property associated with the name, or null
     *
     */
      
    public String getProperty(String key) {
        // No default, with substitution and inheritance on.
        return getProperty(key, null, false,true);
    }
  
    /**
     * Get a property.
     * @param key: The property name.
     * @param dflt: the default value if the property isn't found.
     * @param return the property associated with the name, or null
     *
     */
      
    public String getProperty(String key, String dflt) {
        // Substitution and inheritance on.
        return getProperty(key, dflt, false,true);
    }
      
    /**
     * Get a property, allowing yourself to indicate whether you want substitutions to occur.
     * @param key: The property name.
     * @param dflt: the default value if the property isn't found.
     * @param unsub: Unsubtituted.  
     *               The unsubstituted value is the literal value of the property as it is found in the Properties file.  
     *               If the literal value includes substitution variables, then setting or clearing this flag 
     *               will optionally substitute values for these variables. 
     * @param return the substituted property associated with the name, or null.
     */
      
    public String getProperty(String key, String dflt, boolean unsub) {
        // Inheritance stays on.
        return getProperty(key, dflt, unsub, true);
    }
      
    /**
     * Get a property, allowing yourself to indicate whether you want substitutions to occur.
     * @param key: The property name.
     * @param dflt: Default if the property can't be found.
     * @param unsub: Unsubtituted.  
     *               The unsubstituted value is the literal value of the property as it is found in the Properties file.  
     *               If the literal value includes substitution variables, then setting or clearing this flag 
     *               will optionally substitute values for these variables. 
     * @param return the property associated with the name, or null.
     *
     */
      
    public String getProperty(String key, String dflt, boolean unsub, boolean inherit) {
        // A fresh history vector per call tracks names being resolved, for cycle detection in
        // substitute.
        Object value = getPropertyObject(key, dflt, unsub, inherit, this, new Vector());
        if (value == null)
            return null;
        // A multi-valued property yields only its first value here; getPropertyValues returns them
        // all.
        String ans;
    	
        // get the value
        if (value instanceof String)
            ans = (String)value;
        else   
             ans = (String)((Vector)value).firstElement();
    	
        // an empty value counts as no value
        if (ans != null && ans.length() == 0)
            ans = null;
        return ans;
      }
    
    /**
     * Get a collection of the property values for this associated key.  
     * A single value is returned as the only element of a new collection.
     * @param key: The property name.
     * @param unsub: Unsubtituted.  
     *               The unsubstituted value is the literal value of the property as it is found in the Properties file.  
     *               If the literal value includes substitution variables, then setting or clearing this flag 
     *               will optionally substitute values for these variables. 
     * @param return A collection of the property associated with the name, or null.
     *
     */
    
    public Vector getPropertyValues(String key, boolean unsub, boolean inherit) {
        // No default is passed, so an absent key yields null here rather than an empty vector.
        Object value = getPropertyObject(key, null, unsub, inherit, this, new Vector());

        if (value == null)
            return null;
        Vector ans;
        
        // wrap the value if it isn't a vector
        if (value instanceof String) {
             Vector v = new Vector();
             v.addElement(value);
             ans = v;
        } else {
             // On the first substituting read of a multi-valued key, this is the same Vector
             // object that getPropertyObject stores in values.
             ans = (Vector) value;
        }
        return ans;
    }

    /**
     * Returns the raw property value and does recursive substitution with inheritance.
     * If the value isn't found here, get the value using the defaults chain.
     * 
     * @param key: The property name.
     * @param dflt: the default property.
     * @param unsub: Unsubtituted.  
     *               The unsubstituted value is the literal value of the property as it is found in the Properties file.  
     *               If the literal value includes substitution variables, then setting or clearing this flag 
     *               will optionally substitute values for these variables. 
     */

    Object getPropertyObject(String key, String dflt, boolean unsub, boolean inherit, Properties base, Vector substHistory) {
        // Returns a String, a Vector of values, or dflt; base is the object the lookup started on
        // and stays fixed down the defaults chain.
        Object value = null;
        
        // Raw mode reads only literal values, performs no substitution or caching, and still
        // consults defaults.
        if (unsub) {
            value = unsubValues.getRaw(key);
        } else {
            // if we're looking at the values for this properties.
            if (this == base)
                value = values.getRaw(key);
                
            if (value == null) { 
                // look at the unsubstitute values and substitute them if they are there
                value = unsubValues.getRaw(key);
                if( value != null) {
                    // The key is recorded while substituting, so a value that refers back to its
                    // own key through any chain is caught by the cycle check in substitute.
                    substHistory.addElement(key);
                    if (value instanceof Vector) {
                        Vector subValues  = new Vector();
                        Enumeration e = ((Vector)value).elements();
                        while (e.hasMoreElements()) {
                            Object v = substitute((String)e.nextElement(), inherit, base, substHistory);
                            subValues.addElement(v);
                        }

                        // finished substituting
                        value = subValues;
                        // An empty result vector is returned but not cached.
                        if (this == base && subValues.size() != 0)
                            values.put(key, subValues);
                    } 
                    else { 
                        // finished if not vector
                        value = substitute((String)value, inherit, base, substHistory); 
                        
                        // A null result is not cached; a detected cycle yields "", which is cached
                        // and read later as null by getProperty.
                        if (this == base && value != null)
                            values.put(key, value);
                    }
                    substHistory.removeElement(key);
                }
                
            }
        } 
    
        // base and the shared history go down the chain, so a value found in a default still
        // resolves its references against base.
        if (value == null && defaults != null && inherit)   {
            value = defaults.getPropertyObject(key, dflt, unsub, inherit, base, substHistory);
        }
    
        // Each level falls back to dflt, so a default's miss already returns dflt to this level.
        if (value == null)   
            value = dflt;
    
        return value;   
    }

    /**
     * Replaces each "$name$" pair; with root "/opt", "dir=$root$/lib" finds '$' at 4 and 9,
     * appends "dir=" plus "/opt", resumes at 10 and returns "dir=/opt/lib".
     */
    String substitute(String s, boolean inherit, Properties base, Vector substHistory) {
        // With no unescaped '$' the string is returned unchanged, without building a buffer.
        if (nonEscapedIndexOf(s,'$',0) == -1)
            return s;
        
        StringBuffer sb = new StringBuffer();
        int lastEnd = 0;
        int end = -1;
        String ans = null;
        
        while (true) {
            int start = nonEscapedIndexOf(s,'$',lastEnd);
            // No more markers: the rest of the string is copied and the loop ends.
            if (start == -1) {
                ans = (sb.append(s.substring(lastEnd))).toString();
                break;
            }
    
            end = nonEscapedIndexOf(s,'$',start+1);
            // An unpaired '$' is kept literally along with everything after it.
            if (end == -1) {
                ans = (sb.append(s.substring(lastEnd))).toString();
                break;
            }
    
            // "$$" is copied as both characters, so "a$$b" stays "a$$b".
            if (end == start+1) {
                // "$$" names no property; keep it as it is
                sb.append(s.substring(lastEnd, end + 1));
                lastEnd = end + 1;
                continue;
            }
    
            String propName = s.substring(start+1,end);
            String propValue;
    
            // "$CWD$" always means the working directory and never reads a property of that name.
            if (propName.equals("CWD")) {
                propValue = cwd();
            } else {
                // A cycle logs and discards the whole string, including text already built,
                // returning "".
                if (substHistory.contains(propName)) {
                    log("PROPS SUBSTITUTION ERROR: CYCLE DETECTED WITH PROPERTY=" + propName + " IN PROPS: " + base);
                    return "";
                }
    
                // The name is added only while its value is being resolved, so "$a$-$a$" resolves
                // a twice without being taken as a cycle.
                substHistory.addElement(propName);
                // Referenced names resolve against base with substitution on, so a nested lookup
                // may itself fill base's substituted cache.
                Object val = base.getPropertyObject(propName, null, false, inherit, base, substHistory);
                substHistory.removeElement(propName);
                // A multi-valued reference contributes its first value, or "" when the vector is
                // empty.
                if (val instanceof Vector) {
                    if (((Vector)val).size() == 0)
                        propValue = "";
                    else  
                        propValue = (String)((Vector)val).firstElement();
                } else {
                    propValue = (String)val;
                }
            }
        
            // A name with no property falls back to the JVM system property, such as
            // "$user.home$", and to "" if that is absent too.
            if (propValue == null) {
                propValue = System.getProperty(propName);
                if (propValue == null)
                    propValue = "";
            }
    
            // Text between markers is copied unchanged, so an escaped "\$" keeps its backslash in
            // the result.
            sb.append(s.substring(lastEnd,start)).append(propValue);
        
            lastEnd = end + 1;
        }
        return ans;
    }
    
    /**
     * Get the number of values of this property.
     * @param key: The property name.
     * @param return an integer indicating the number of values found.
     *
     */
      
    public int numberOfValues(String key, boolean inherit) {
        // A null key counts as zero values.
        if (key == null)
            return 0;
        
        // Counts the literal values, read or not; a key with none here is looked up in the
        // defaults chain.
        int num = unsubValues.numberOfValues(key);
        if (num != 0)
            return num;
        else if (defaults == null)
            return 0;
        else 
            return defaults.numberOfValues(key, inherit);
    }
    
    /**
     * Remove a property
     * @param key: The property name.
     *
     */
    
    public void remove(String key) {
        // Removes the key from both tables of this object only; a later lookup can still find it
        // in defaults.
        values.remove(key);
        unsubValues.remove(key);
    }
      
    /**
     * Remove a specific property value
     * @param key: The property name.
     * @param value: the particular value to be removed.
     *
     */
      
    public void remove(String key, String val) {
        // Removes one value from both tables, so the cached substituted entry is affected as well
        // as the literal one.
        values.remove(key, val);
        unsubValues.remove(key, val);
    }
      
    /**
     * Remove a specific set of property values.
     * @param key: The property name.
     * @param value: the particular values to be removed.
     *
     */
    
    public void remove(String key, Vector vals) {
        // Removes several values from both tables, as the single-value form does.
        values.remove(key, vals);
        unsubValues.remove(key, vals);
    }
    
    /**
     * Get the number of substituted values held.
     *
     */
      
    public int size() {
        // Counts only substituted values cached so far, not every key that has been set.
        return values.size();
    }
    
    /**
     * Return an enumeration of the specified values in this Properties
     *
     */
    
    public Enumeration propertyNames(boolean inherit, boolean internal) {
        // Lists literal keys: "port$DESC" adds "port", plus itself when internal is true, and
        // "$MULTI" keys appear only when internal is true.
        Vector ans = new Vector();
        Enumeration e = unsubValues.keys();
    	
        while (e.hasMoreElements()) {
            String key = (String) e.nextElement();
            
            if (key.endsWith(descriptionSuffix)) {
                // 5 is the length of descriptionSuffix "$DESC".
                String propKey = key.substring(0, key.length() - 5);
                if (!ans.contains(propKey))
                    ans.addElement(propKey);
                if (internal && !ans.contains(key)) 
                    ans.addElement(key);
            } else if (key.endsWith(multiValuedSuffix)) {
                if (internal && !ans.contains(key)) 
                    ans.addElement(key);
            } else {
                if (!ans.contains(key))
                    ans.addElement(key);
            }
        }  
    
        // Inherited names are gathered with the same flags and appended after this object's own,
        // skipping duplicates.
        if (defaults != null && inherit) 
        {
            Enumeration defaultNames = defaults.propertyNames(inherit, internal);
            while (defaultNames.hasMoreElements()) {
                String defKey = (String)defaultNames.nextElement();
                if (!ans.contains(defKey))
                    ans.addElement(defKey);
            }
        }
           
        return ans.elements();
    } 
    
    /**
     *  Get the description of the Properties, if any.
     *  @param name: The name of the properties.
     *  @return a description.
     *
     */ 
      
    public String getPropertyDescription(String name) {
        // The description is an ordinary property under name + "$DESC", so it is substituted and
        // inherited like any other.
        return getProperty(name + Properties.descriptionSuffix) ;
    }
    
    /**
     *  Get a short textual representation of the Properties.
     *  NOTE:  This method does not list the values, though the list() commands do
     *  @return the representation
     */
      
    public String toString() {
        // Includes the defaults' own toString, so the whole defaults chain prints nested.
        return "{Props:" + Integer.toHexString(hashCode()) + " name=" + name + " defaults= " + defaults + "}";
    }
    
    /**
     *  Get a textual representation of the Properties.
     *  This is a convenience method that uses a StringWriter to contain the list(printwriter) call.
     *  @return the list
     */
      
    public String list() {
        // Builds the listing in memory through the PrintWriter overload.
        java.io.StringWriter w = new java.io.StringWriter();
        list(new PrintWriter(w));
        return w.getBuffer().toString();
    }
    
    /**
     *  Get a textual representation of the properties.
     *  This is a convenience method
     *  @param out: the PrintStream to write to.
     *
     */
    
    public void list(PrintStream out) {
        // Wraps the stream so all list forms share the PrintWriter code.
        this.list(new PrintWriter(out));
    }
    
    /**
     *  Get a textual representation of the properties.
     *  This is a convenience method
     *  @param out: the PrintWriter to write to
     *
     */
    
    public void list(PrintWriter out) {
        // Wrapped again with auto-flush on println, starting from an empty prefix.
        this.list(new PrintWriter(out, true), "");
    }
    
    /**
     *  Write a textual representation of the properties.
     *  @param out: the PrintWriter to write to
     *  @param: prefix for nicely formatted output.
     *
     */
      
    public void list(PrintWriter out, String prefix) {
       // Structural listing prints values at every level of the defaults chain.
       this.list(out, prefix, true);
    }
    
    /**
     *  Write a textual representation of the properties.
     *  @param out: the PrintWriter to write to
     *  @param: prefix for nicely formatted output.
     *
     */
      
    public void list(PrintWriter out, String prefix, boolean structural) {
        // Writes header, name and comment, recurses into defaults with a deeper prefix, then
        // prints values.
        out.print(prefix); out.print("{Props");out.print(":");
        // Prefix grows one space here; nested defaults get two more.
        prefix = prefix + " ";
        out.println(Integer.toHexString(hashCode()));
        out.print(prefix); out.print("name= "); out.println(name);
        out.print(prefix); out.print("propertiesComment= "); out.println(propertiesComment);
        out.print(prefix); out.println("defaults= ");
        if (defaults != null)
            defaults.list(out, prefix + "  ", structural);
        
        // A top-level call from list(out) has prefix " " at this point, so it always prints
        // values; nested levels print them only in structural mode.
        if (structural || prefix.equals(" ")) {
            out.print(prefix); out.println("values=");
            String prefix2 = prefix + " ";
            // Structural mode lists only this object's names, since each default prints its own;
            // otherwise inherited names are included here.
            Enumeration en = this.propertyNames(!structural, true);
            
            if (en  != null) {
               while (en.hasMoreElements()) {
                   String key = (String) en.nextElement();
                   // Values printed here are substituted and inherited, as a normal lookup would
                   // return them.
                   Vector v = getPropertyValues(key, false, true);
                   if (v != null) {
                       Enumeration ev = v.elements();
                       while (ev.hasMoreElements()) {
                           String value = (String) ev.nextElement();
                           out.print(prefix2); out.print(key); out.print(": "); out.println(value);
                       }
                   }
               }
            }
         
        out.println("unsub values=");
            prefix2 = prefix  + " ";
            en = unsubValues.keys();
        while (en.hasMoreElements()) {
                 String key = (String) en.nextElement();
                 // Raw values without inheritance, so only this object's literal entries appear in
                 // this section.
                 Vector v = getPropertyValues(key, true, false);
                 if (v != null) {
                     Enumeration ev = v.elements();
                     while (ev.hasMoreElements()) {
                         String value = (String) ev.nextElement();
                         out.print(prefix2); out.print(key); out.print(": "); out.println(value);
                     }
                 }
             }
        // Closes the block and flushes so each nested listing is written out before the caller
        // continues.
        out.print(prefix);out.println("}");
        out.flush();
        }
    }

    /**
     * save using the manager to find the relevant props
     */
    public void save() throws IOException {
	// No manager, try again
	if (ioMgr == null) {
	    // Development mode prefers the file manager and any other mode the directory manager, with
	    // the other as fallback; the choice is stored in ioMgr.
	    if (mode == MODE_DEVELOPMENT) {
		if (fileMgr != null) 
		    ioMgr = fileMgr;
		else if (dirMgr != null) 
		    ioMgr= dirMgr;
	    } 
	    else {
		if (dirMgr != null)
		    ioMgr = dirMgr;
		else if (fileMgr != null)
		    ioMgr = fileMgr ;
	    }
	}
        // With no manager of either kind, save does nothing and reports nothing.
        if (ioMgr != null)
        ioMgr.save(this);
    }

    /**
     * Development debugging.
     * @param argv[]: names of properties to be loaded, listed and saved.
     *
     */

    
    public static void main(String argv[]) {
        // Logger, file manager and mode are set before lookups, since getProperties loads nothing
        // while no manager is set.
        Properties.setLogger(new DefaultLogger());
        Properties.setFileManager(new PropertiesFileManager());
        Properties.setSearchMode(MODE_DEVELOPMENT);

        try { 
            for (int i = 0; i < argv.length; i++) {
                String name = argv[i];
                // A null locale makes the lookup use the JVM default locale.
                Properties props = Properties.getProperties(name, null);
                if (props != null) {
                    // The listing goes to the logger just set, then the properties are written
                    // back through save.
                    log(props.list());
                    props.save();
                }
            }
        } catch (Exception ex) {
			ex.printStackTrace();
        }
    }
    /* ---------------- for getting a class to serve as the root ---------------- */ 
	 
	 static Class propertiesClass;
	 /**
	  * Turns ClassNotFoundException into NoClassDefFoundError, an unchecked Error, so getResource
	  * need not declare an exception.
	  */
	 static Class classForName(String className) {
		try { 
			return Class.forName(className);
			} 
		catch (ClassNotFoundException e) { 
		   throw new NoClassDefFoundError(e.getMessage());
			} 
	 }
}
