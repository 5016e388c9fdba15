/*
 * Stores named property sets in an LDAP directory and reads them back. Each set is one entry named
 * by its cn under a shared, settable base DN, and each property is a child entry holding that
 * property's values. load connects, authenticates, and reads the set's entry for its flags and its
 * defaults or overrides link, which it fetches recursively through Properties.getProperties; it
 * then reads the child entries as values. save does the reverse: it writes the set entry, which
 * first wipes the old entry and its children, and then adds one child per property name. Each call
 * to load or save opens its own connection.
 */
package com.meltatra.properties;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Locale;
import java.util.Vector;

import netscape.ldap.LDAPAttribute;
import netscape.ldap.LDAPAttributeSet;
import netscape.ldap.LDAPConnection;
import netscape.ldap.LDAPDN;
import netscape.ldap.LDAPEntry;
import netscape.ldap.LDAPException;
import netscape.ldap.LDAPSearchConstraints;
import netscape.ldap.LDAPSearchResults;

/**
* provides a Properties to LDAP directory interface for the
* Properties service. When instantiated, the caller provides
* the host name, port and ldap auth account for this Properties
* service. When the load() method of Properties is called, the
* PropertiesDirManager uses the LDAP ld to load the specified
* Properties object from the LDAP directory. If the Properties
* specify a default, that Properties is loaded from the LDAP directory as well.
* The load() method takes an additional parameter that specifies a
* Properties that is causing the load (this additional parameter is
* null unless the PropertiesDirMananger is loading a default). This info
* is used to avoid infinite recursion due to circular references in defaults.
*/
public class PropertiesDirManager implements PropertiesIOManager {

	// default conn params - these are normally overridden in the
	// constructor.
	String host = "local";
	/**
	 * 389 is the standard LDAP port.
	 */
	int port = 389;
	String user = "";
	String password = "";

	// we need to explicitly request the props and value attributes for
	// Properties
	static final String[] systemAttributes = { "objectclass", "cn",
			"createtimestamp" };

    // properties attributes
    static final String PropAttrDefaults = "pS-defaults";
    /**
     * pS-overrides and pS-defaults both name another set; when both are present, loadPropsEntry
     * uses the overrides name and marks the set as overriding.
     */
    static final String PropAttrOverrides = "pS-overrides";

    /**
     * For hidden and read-only, the loader only checks whether the attribute is present, while the
     * saver always writes "true".
     */
    static final String PropAttrHidden = "pS-hidden";
    static final String PropAttrReadOnly = "pS-readonly";

	/**
	 * On a value entry, pS-attributeType holds the name of the attribute that carries the values;
	 * saveValuesEntry always sets it to pS-value-cis.
	 */
	static final String PropAttrAttrType = "pS-attributeType";
	static final String PropAttrStringValue = "pS-value-cis";
    /**
     * Holds the "$MULTI" pseudo-property of a value entry.
     */
    static final String PropAttrMultivalued = "pS-multivalued";

    /**
     * Object class of a set entry; value entries use the class on the next line.
     */
    static final String PropClassProperties = "pS-properties";
    static final String PropClassPropValues = "pS-propertyValues";

	static final String PropAttrDescription = "description";

    static final String PropAttrCn = "cn";

	static final String PropDescSuffix = ".desc";
    static final String PropMultiSuffix = ".multi";

	// an impossible value for a multivalued property
	static final String PropAttrNoValues = "$NOVALUES$";

    /**
     * Static and shared by all instances, so a change affects every DN built by later loads and
     * saves.
     */
    static String PropertiesBase = "ou=properties,o=netscaperoot";

    public static String getPropertiesBase() {
        return PropertiesBase;
    }

    public static void setPropertiesBase(String base) {
        PropertiesBase = base;
    }

	/**
	* constructor
	*/
	public PropertiesDirManager(String host_p, int port_p, String user_p,
			String password_p) {
		// Only stores the connection settings; no connection is opened until load or save.
		host = host_p;
		port = port_p;
        user = user_p;
		password = password_p;
	}

	/**
	* debugging
	*/
	public String toString() {
		return "PropertiesDirManager[host=" + host + ", port=" + port
				+ ", user=" + user + "]";
	}

	/**
	* extract the string representation of a single valued attr
	*/
	String getAttrStringValue(LDAPAttributeSet attrs, String name) {
		// Returns null when the attribute is absent or has no values; otherwise it returns the
		// first value and ignores any others.
		LDAPAttribute attr = attrs.getAttribute(name);
		if (attr == null) {
			return null;
		}
		String[] vals = attr.getStringValueArray();
		if (vals.length == 0) {
			return null;
		}
		return vals[0]; // just grab the first one
	}

    /**
     * load and initialize the Properties entry.  The startName parameter is the
     * name of the top level Properties fetched via a getProperties() call.  It
     * is passed in in the recursive calls to loadPropsEntry().  A null
     * startName parameter value in loadPropsEntry() signals that loadPropsEntry
     * is being called at the top level.
     */
    void loadPropsEntry(Properties props,
            LDAPConnection ld,
            String startName,
            Locale locale)
        throws LDAPException {
		// With the default base, a set named "foo" maps to "cn=foo,ou=properties,o=netscaperoot";
		// escapeRDN escapes special characters in the name.
		String dn = LDAPDN.escapeRDN(PropAttrCn + "=" + props.getName())
                + "," + PropertiesBase;
		if (Properties.logger != null) Properties.log("About To Load Dir Props Entry: " + dn);

		String[] attrList = {PropAttrDefaults, PropAttrOverrides,
                PropAttrHidden, PropAttrReadOnly, PropAttrDescription};
		// SCOPE_BASE reads only the set entry itself; an LDAPException from the search or from
		// reading results propagates, and load then returns null.
		LDAPSearchResults results = ld.search(dn, LDAPConnection.SCOPE_BASE,
				"objectclass=*", attrList, false);
        // Stays true unless a defaults or overrides name is found and actually loaded, which
        // decides whether the "_"-suffix fallback below runs.
        boolean implicitDefaults = true;
		while (results.hasMoreElements()) {
			LDAPEntry entry = results.next();
			LDAPAttributeSet attrs = entry.getAttributeSet();
			LDAPAttribute[] attrsArray = new LDAPAttribute[attrs.size()];
			for (int a = 0; a < attrsArray.length; a++) attrsArray[a] = attrs.elementAt(a);
            String attrVal = null;
            String defaultsName = null;

            // Get defaults and overrides names
			String overridesName = getAttrStringValue(attrs, PropAttrOverrides);
			defaultsName = getAttrStringValue(attrs, PropAttrDefaults);
            if ((overridesName != null) || (defaultsName != null)) {
                // An overrides name replaces any defaults name, so only one linked set is ever
                // loaded.
                if (overridesName != null) {
                    props.overrides = true;
                    defaultsName = overridesName;
                }
                // Load defaults if load request was not for defaults or its
                // defaults
                implicitDefaults = false;
                // Recursion guard: a linked set whose name is a prefix of the top-level name is
                // not loaded. For example, with startName "foo_en_US", defaults "foo_en" is
                // skipped and the implicit fallback is used instead.
                if ((startName == null) || !(startName.startsWith(defaultsName))) {
                    props.setDefaults(Properties.getProperties(defaultsName, locale));
                } else {
                    implicitDefaults = true;
                }
            }

            // Get hidden
			attrVal = getAttrStringValue(attrs, PropAttrHidden);
			// Presence alone sets the flag; the stored value is not examined.
			if (attrVal != null) 
				props.hidden = true;  

            // Get readOnly
			attrVal = getAttrStringValue(attrs, PropAttrReadOnly);
			if (attrVal != null) 
				props.readOnly = true;  

            // Get description
			attrVal = getAttrStringValue(attrs, PropAttrDescription);
			if (attrVal != null)
				props.propertiesComment = attrVal;

		}//while
        // Handle "foo_en_US" case when user has just setup "foo_en" defaults
        if (implicitDefaults && !props.name.equals(startName)) {
            // Derives implicit defaults by dropping the last "_" segment: "foo_en_US" gives
            // "foo_en", and "foo" (no "_") gets no implicit defaults.
            int p = props.name.lastIndexOf("_");
            if (p != -1) {
                // there was another "_"
                String defName = props.name.substring(0, p);
                // Passes startName on so the nested load applies the same guard against the
                // top-level name.
                props.setDefaults(Properties.getProperties(startName, defName, locale));
            }
        }
    }// loadPropsEntry

    /**
     * initialize all of the Properties values entries below the Properties entry.
	 * @param props the Properties
	 * @param ld the LDAP connection
	 */
	void loadValuesEntries(Properties props, LDAPConnection ld)
			throws LDAPException {

        // Get all Properties values entries
		String dn = LDAPDN.escapeRDN(PropAttrCn + "=" + props.getName())
				+ "," + PropertiesBase;
		if (Properties.logger != null) 
			Properties.log("About To Load Values Props Entries: " + dn);

		String[] attrList = {PropAttrDescription, PropAttrAttrType, PropAttrStringValue,
                PropAttrMultivalued, PropAttrCn};
		// SCOPE_ONE returns only the direct children of the set entry, one per property.
		LDAPSearchResults results = ld.search(dn,
				LDAPConnection.SCOPE_ONE,
				"objectclass=*", attrList, false);

		while (results.hasMoreElements()) {
			LDAPEntry entry = results.next();
			LDAPAttributeSet attrs = entry.getAttributeSet();
			LDAPAttribute[] attrsArray = new LDAPAttribute[attrs.size()];
			for (int a = 0; a < attrsArray.length; a++) attrsArray[a] = attrs.elementAt(a);
			String propName = getAttrStringValue(attrs, PropAttrCn);
			String propType = getAttrStringValue(attrs, PropAttrAttrType);
			// Entries without a cn are skipped entirely.
			if (propName != null) {

                // Initialize Property's description
                String propDesc = getAttrStringValue(attrs, PropAttrDescription);
                if (propDesc != null) {
                    // Descriptions are kept as the pseudo-property name + "$DESC", the same key
                    // saveValuesEntry reads back.
                    props.addPropertyValue(propName + "$DESC",
                                    propDesc);
                }

                // Initialize Property's multivalued status
                String propMulti = getAttrStringValue(attrs, PropAttrMultivalued);
                if (propMulti != null) {
                    props.addPropertyValue(propName + "$MULTI",
                                    propMulti);
                }

                // Use propType to fill in the corresponding attribute value
                if (propType != null) {
                    // Values come from whichever attribute pS-attributeType names. Each string
                    // value is added in turn, so a property with two values keeps both.
                    LDAPAttribute valueAttr = attrs.getAttribute(propType);
                    if (valueAttr != null) {
                        Enumeration ev = valueAttr.getStringValues();
                        while (ev.hasMoreElements()) {
                            String value = (String) ev.nextElement();
                            // Substitute tokens in the property name
                            String propNameWithoutTokens = props.substitute(propName,
                                                                    true, props, new Vector());
                            props.addPropertyValue(propNameWithoutTokens, value);
                        }
                    }
                }

			}
		} // while

	}// loadValuesEntries

    /**
     * load the Properties from the LDAP directory.  All nested default
     * Properties will be loaded (recursively) and linked together.
     *
     * @param name the name of the Properties being loaded.
     * @param locale the Locale to be associated with this Properties
     * @param startName the name of the top level Properties that caused the load
     * @return the Properties, null if loading failed
     */
    public Properties load(String name, Locale locale, String startName)
            throws IOException {
		// A new Properties object is built even if the directory read later fails, in which case
		// it is discarded.
		LDAPConnection ld = null;
		Properties props = new Properties(name);

        // Pull in this object and all descendants
		try {
			ld = new LDAPConnection();
			ld.connect(host, port);
            ld.authenticate(user, password);
			// The set entry is read first (flags and defaults link), then its child value entries.
			loadPropsEntry(props, ld, startName, locale);
			loadValuesEntries(props, ld);
			ld.disconnect();
		} catch (LDAPException ex) {
			if (Properties.logger != null) {
				Properties.log("PropsDirMgr.load: exception loading props "
						+ name + "  :- " + ex.errorCodeToString());
			}
			// Any LDAPException is logged and reported to the caller as a null result, with the
			// connection closed.
			disconnect(ld);
			return null;
		}
		// Binding the manager here lets a later save on this object write back through the same
		// host and account.
		props.setIOManager(this);
		return props;
	}

	/**
	 * utility to add an attribute to the attribute set
	 */
	void addAttr(LDAPAttributeSet attrs, LDAPAttribute attr) {
		// Each attribute is logged before it is added, giving a trace of what save writes.
		if (Properties.logger != null) {
			Properties.log("PropsDirMgr.save: adding attribute: " + attr);
		}
		attrs.add(attr);
	}

	/**
	* save the Properties definition entry to the LDAP directory.
	*
	* @param props the Properties to save
	* @param ld the LDAP connection
	*/
	void savePropsEntry(Properties props, LDAPConnection ld)
			throws LDAPException {
		String dn = "";
		LDAPAttribute attr;
		String[] objectclass = { "top",
				PropertiesDirManager.PropClassProperties, };

        // Construct the entry
		dn = LDAPDN.escapeRDN(PropertiesDirManager.PropAttrCn + "="
				+ props.getName())
				+ "," + PropertiesBase;
		if (Properties.logger != null) 
			Properties.log("About To Save Dir Props Entry: " + dn);

		LDAPAttributeSet attrSet = new LDAPAttributeSet();

		attr = new LDAPAttribute("objectclass", objectclass);
		addAttr(attrSet, attr);

		if (props.propertiesComment != null) {
			attr = new LDAPAttribute("description", props.propertiesComment);
			addAttr(attrSet, attr);
		}
        // The link is written under pS-overrides or pS-defaults according to props.overrides, so a
        // reload restores the same kind of link.
        if (props.defaults != null) {
            String p = props.defaults.getName();
            if (props.overrides) {
                attr = new LDAPAttribute(PropertiesDirManager.PropAttrOverrides, p);
                addAttr(attrSet, attr);
            } else {
                attr = new LDAPAttribute(PropertiesDirManager.PropAttrDefaults, p);
                addAttr(attrSet, attr);
            }
        }
        if (props.hidden) {
            attr = new LDAPAttribute(PropertiesDirManager.PropAttrHidden,
                "true");
            addAttr(attrSet, attr);
        }
        if (props.readOnly) {
            attr = new LDAPAttribute(PropertiesDirManager.PropAttrReadOnly,
                "true");
                addAttr(attrSet, attr);
        }

        // Save the entry - first delete the old one
		LDAPEntry theEntry = new LDAPEntry(dn, attrSet);
        // Removes the old entry and all its value children before the add, so properties no longer
        // in the set do not survive. Failures are only logged, so a first save with nothing to
        // delete still proceeds. Because children are removed here, values must be saved after
        // this call.
        delete(dn, ld, true);
		ld.add(theEntry);
	}

    /**
     * save a Properties values entry
     */
	void saveValuesEntry(Properties props, String propertyName, LDAPConnection ld)
			throws LDAPException {
		String dn = "";

		LDAPAttribute attr;
		String[] objectclass = { "top",
				PropertiesDirManager.PropClassPropValues, };

		// For property "biff" in set "foobar" under the default base, the DN is
		// "cn=biff,cn=foobar,ou=properties,o=netscaperoot".
		dn = LDAPDN.escapeRDN("cn=" + propertyName) + ","
				+ LDAPDN.escapeRDN(PropAttrCn + "=" + props.getName()) + ","
                + PropertiesBase;
		if (Properties.logger != null) 
			Properties.log("About To Save Values Entry: " + dn);

		LDAPAttributeSet attrSet = new LDAPAttributeSet();

        // Attribute objectClass
		attr = new LDAPAttribute("objectclass", objectclass);
		addAttr(attrSet, attr);

        // Attribute attributeType
		attr = new LDAPAttribute(PropertiesDirManager.PropAttrAttrType,
				PropertiesDirManager.PropAttrStringValue);
		addAttr(attrSet, attr);

        // Attribute value-cis
		attr = new LDAPAttribute(PropertiesDirManager.PropAttrStringValue);
		Vector values = props.getPropertyValues(propertyName, true, false);
        boolean noValues = true;
		if (values != null) {
            Enumeration e = values.elements();
            while (e.hasMoreElements()) {
                String value = (String) e.nextElement();
                attr.addValue(value);
                noValues = false;
            }
		}
		// With no values, a single empty string is stored, since an LDAP attribute being added
		// needs at least one value; a reload therefore yields one empty value.
		if (noValues) attr.addValue("");
        addAttr(attrSet, attr);

        // Attribute description
		String description = props.getProperty(propertyName + "$DESC",
                            null, true, false);
		if (description != null) {
			attr = new LDAPAttribute(PropertiesDirManager.PropAttrDescription);
			attr.addValue(description);
			addAttr(attrSet, attr);
		}

        //Attribute multivalued
		String multi = props.getProperty(propertyName + "$MULTI",
                            null, true, false);
		if (multi != null) {
			attr = new LDAPAttribute(PropertiesDirManager.PropAttrMultivalued);
			// Writes "true" whatever the "$MULTI" value was, so after a round trip the
			// pseudo-property reads "true".
			attr.addValue("true");
			addAttr(attrSet, attr);
		}

		// now try to write it out
		LDAPEntry theEntry = new LDAPEntry(dn, attrSet);
        try {
            // Deletes only this entry, not its children. After savePropsEntry has already cleared
            // the children, this usually fails, and the failure is logged and ignored.
            ld.delete(dn);
        } catch (LDAPException ex) {
            if (Properties.logger != null) {
                Properties.log("PropsDirMgr.saveValuesEntry: couldn't delete " + dn + " => " + ex.errorCodeToString());
            }
        }
		ld.add(theEntry);
	}// saveValuesEntry

	/**
	 * save the Properties .
	 *
	 * @param props the Properties to save
	 */
	public void save(Properties props)
            throws IOException {
		LDAPConnection ld = null;

		try {
			// Writes the set entry before its values, because savePropsEntry deletes existing
			// children.
			ld = new LDAPConnection();
			ld.connect(host, port);
            ld.authenticate(user, password);
			savePropsEntry(props, ld);
			Enumeration e = props.propertyNames(false, false);
			while (e.hasMoreElements()) {
				String propertyName = (String) e.nextElement();
				// One value entry is written per name returned by propertyNames; an LDAPException
				// stops the loop, leaving a partial save.
				saveValuesEntry(props, propertyName, ld);
			}
			ld.disconnect();

		} catch (LDAPException ex) {
			// Errors are logged and thrown on, with the connection closed.
			Properties.log("PropsDirMgr.saveEntry: error saving properties "
					+ props.getName() + " to directory: "
					+ ex.errorCodeToString());
			disconnect(ld);
			throw new IOException("error saving properties " + props.getName()
					+ " to directory: " + ex.errorCodeToString());
		}
	}

	// closes a connection that a failed load or save leaves open
	static void disconnect(LDAPConnection ld) {
		try {
			if (ld != null && ld.isConnected())
				ld.disconnect();
		} catch (LDAPException ex) {
		}
	}

	/**
	 * recursively delete an entry plus its children
	 *
	 * @param baseDN starting DN to delete at
	 * @param ld LDAP conn, assumes that the sessionId has been authenticated
	 * @param top whether entries are actually deleted
	 */
	public static void delete(String baseDN, LDAPConnection ld, boolean top) {
		// Depth-first: each child is handled before its parent, as LDAP does not delete an entry
		// that still has children. The top flag is passed down unchanged, so with false the walk
		// visits the tree but deletes nothing.
		String theDN = "";

		try {
			LDAPSearchConstraints searchCons = ld.getSearchConstraints();
			// In this SDK, a batch size of 0 waits for all results and a max of 0 sets no result
			// limit, so no children are missed.
			searchCons.setBatchSize(0);
			searchCons.setMaxResults(0);
			LDAPSearchResults res = (LDAPSearchResults) null;
			// Requesting attribute "1.1" asks the server for no attributes, only the DNs needed
			// for recursion.
			res = ld.search(baseDN, LDAPConnection.SCOPE_ONE,
					"objectclass=*", new String[] { "1.1" }, false,
					searchCons);
			while (res.hasMoreElements()) {
				try {
					LDAPEntry findEntry = res.next();
					theDN = findEntry.getDN();
					delete(theDN, ld, top);
				} catch (LDAPException e) {
					if (Properties.logger != null) {
						Properties.log("Delete Failure for dn: " + baseDN
								+ ",  error: " + e);
					}
				}
			}
			// The parent is removed only after its children.
			if (top) ld.delete(baseDN);

		} catch (LDAPException e) {
			if (Properties.logger != null) {
				Properties.log("Delete Failure for dn: " + baseDN
						+ ",  error: " + e);
			}
		}
	}// delete

    /**
     * Manual round-trip check: builds "foobar" with two "biff" values, a description and a "boff"
     * value, saves it to the directory, and then prints it before and after reloading by name.
     * Needs host, port, user and password arguments.
     */
    public static void main(String[] args) {
        if (args.length < 4) {
            System.out.println("PropertiesDirManager Test - args:  <host> <port> <user> <password>");
            System.exit(-1);
        }
        try {
            PropertiesDirManager mgr = new PropertiesDirManager(args[0],
                            Integer.parseInt(args[1]),
                            args[2], args[3]);
            Properties.setLogger(new DefaultLogger());
            Properties.setSearchMode(1);
            // Registers this manager with Properties, so the later getProperties("foobar") call
            // can read from the directory.
            Properties.setDirectoryManager(mgr);
            Properties.log("About To Make Properties foobar");
            Properties foobar = Properties.makeProperties("foobar");
            foobar.setPropertyValue("biff", "biffs-value1");
            foobar.addPropertyValue("biff", "biffs-value2");
            foobar.addPropertyValue("biff" + "$DESC",
                            "This is a description of the biff property");
            foobar.setPropertyValue("boff", "boffs-value");
            System.out.println("Properties foobar:\n" + foobar.list());
            // Binding the manager before save sends the write to the directory given on the
            // command line.
            foobar.setIOManager(mgr);
            foobar.save();
            Properties.flushPropertiesCache();
            foobar = Properties.getProperties("foobar", null);
            System.out.println("Properties foobar:\n" + foobar.list());
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }


}
