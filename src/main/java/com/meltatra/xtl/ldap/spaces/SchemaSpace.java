/*
 * Exposes an LDAP schema as an XTL Space that answers name-based queries with listings, objects or
 * strings. Each query method first handles fixed keys (empty name, entry.dn, objectclasses,
 * attributetypes and so on). It then parses names of the form prefix[name]field, where "at" looks
 * up an attribute definition and "oc" an object class. Both lookups go through definition spaces
 * that the constructor builds once from the schema; those spaces and the DN are the shared state,
 * and no shown method reassigns them, since setValue does nothing. The helpers at the end follow
 * superior links to collect inherited required or optional attributes and the full set of ancestor
 * classes.
 */
package com.meltatra.xtl.ldap.spaces;

import com.meltatra.xtl.Listing;
import com.meltatra.xtl.Space;
import com.meltatra.xtl.Spaces;
import com.meltatra.xtl.Trace;
import com.meltatra.xtl.XTL;
import com.meltatra.xtl.core.spaces.NullListing;
import com.meltatra.xtl.core.spaces.StringArrayListing;
import com.meltatra.xtl.core.spaces.StringSpace;

import java.util.Enumeration;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Vector;

import netscape.ldap.LDAPAttributeSchema;
import netscape.ldap.LDAPObjectClassSchema;
import netscape.ldap.LDAPSchema;

/**
 *
 * This class represents a LDAPSchema object as an Xtl Space.
 *
 * However, objectclass and attributedefinition listings are readonly.
 *
 */


public class SchemaSpace implements Space {
	/**
	 * The "dn?" query in getValue compares this with the string form of an attribute's syntax; any
	 * other syntax string yields null there.
	 */
	static String dnSyntax = "dn";

	/**
	 * Used for schema.toString() answers, for the direct object class lookups in getAncestors and
	 * for the matching-rule call; only the constructor sets it.
	 */
	LDAPSchema schema = null;
	AttributeDefinitionSpace attrDefSpace = null;
	/**
	 * Holds every object class and resolves each oc[...] name, including superior lookups for
	 * inherited attributes. The auxiliary and structural spaces serve only the keys named after
	 * them.
	 */
	ObjectClassDefinitionSpace ocDefSpace = null;
	ObjectClassDefinitionSpace ocAuxDefSpace = null;
	ObjectClassDefinitionSpace ocStrDefSpace = null;

	/**
	 * getValue and getStringValue return it unchanged for the "entry.dn" key, and both getListing
	 * methods wrap it as a one-element listing.
	 */
	String dn = null;

	/**
	 *
	 * @param schema SDK LDAP schema.
	 * @param dn distinguished name.
	 */
	
	public SchemaSpace(LDAPSchema schema, String dn) {
		// All four definition spaces are built here, so later lookups by name go through them; a
		// null schema fails at schema.getAttributes() below.
		this.schema = schema;
		this.attrDefSpace =
			new AttributeDefinitionSpace(schema.getAttributes());
		this.ocDefSpace =
			new ObjectClassDefinitionSpace(schema.getObjectClasses());
		// The second argument passes an object class type name for the subset spaces;
		// ObjectClassDefinitionSpace decides how it filters by it.
		this.ocAuxDefSpace =
			new ObjectClassDefinitionSpace(schema.getObjectClasses(),
										   "AUXILIARY");
		this.ocStrDefSpace =
			new ObjectClassDefinitionSpace(schema.getObjectClasses(),
										   "STRUCTURAL");

		this.dn = dn;
	}

	/**
	 *
	 * Return listing of objectClasses and attributeTypes and
	 * values of the schema.
	 * <table>
	 * 
	 * <tr><td>objectclasses</td><td>Listing of all object class definitions.</td></tr>
	 * <tr><td>auxiliary-objectclasses</td><td>Listing of all auxiliary object class definitions</td></tr>
	 * <tr><td>structural-objectclasses</td><td>Listing of all structural object class definitions</td></tr>
	 * <tr><td>attributetypes</td><td>Listing of all attribute type definitions</td></tr>
	 * <tr><td>current</td><td>String value of current schema entry</td></tr>
	 * <tr><td>at[<i>attr</i>]names</td><td>Listing of the <i>attr</i> attribute name and aliases</td></tr>
	 * <tr><td>oc[<i>objectClass</i>]sups</td><td>Listing of the super objectclasses for the <i>objectClass</i> objectClass</td></tr>
	 * <tr><td>oc[<i>objectClass</i>]must</td>
	 * <td>Listing of the required attributes for the <i>objectClass</i> objectClass.</td>
	 * </tr>
	 * <tr><td>oc[<i>objectClass</i>]may</td><td>Listing of the optional attributes for the <i>objectClass</i> objectClass.</td></tr>
	 *
	 * </table>
	 *
	 * @param name field specifier.
	 * @param dflt default.
	 * @return Listing of objectclasses, attributes, etc.
	 *
	 */
	public Listing getListing(String name, Listing dflt) {
		// A null or empty name gives a one-element listing holding the schema's string form. The
		// same answer comes back below for any name without a '[' after its first character.
		if ((name == null) || name.length() == 0) {
			String[] s = new String[1];
			s[0] = schema.toString();
			return new StringArrayListing(s);
		}

		if (name.equals("entry.dn")) {
			String[] s = new String[1];
			s[0] = dn;
			return new StringArrayListing(s);
		}

		// Whole-collection keys delegate to the matching definition space with a null name, asking
		// it for its full listing.
		if (name.equals("objectclasses")) {
			return ocDefSpace.getListing(null, null);
		}

		if (name.equals("auxiliary-objectclasses")) {
			return ocAuxDefSpace.getListing(null, null);
		}

		if (name.equals("structural-objectclasses")) {
			return ocStrDefSpace.getListing(null, null);
		}

		if (name.equals("attributetypes")) {
			return attrDefSpace.getListing(null, null);
		}

		// ldapsyntaxes is recognised but always answers with the shared empty listing.
		if (name.equals("ldapsyntaxes")) {
			return NullListing.NULL;
		}

		// Remaining names are parsed as prefix[name]field. For "oc[person]must", x is 2 and y is
		// 9, giving attr "oc", nm "person" and field "must". A leading '[' (x == 0) or no '[' (x
		// == -1) falls back to the schema string.
		int x = name.indexOf('[');

		if (x <= 0) {
			String[] s = new String[1];
			s[0] = schema.toString();
			return new StringArrayListing(s);
		}

		String attr = name.substring(0,x);
		// Because lastIndexOf is used, the inner name may itself contain ']'. A name with no ']'
		// after its '[' gets y < x and returns dflt.
		int y = name.lastIndexOf(']');
		
		if ((attr == null) || (y < x)) {
			return dflt;
		}
		String nm = name.substring(x+1, y);
		// The field is whatever follows the last ']', so it is never null here. "at[cn]" gives an
		// empty field, which matches no case and yields dflt.
		String field = name.substring(y+1);

		// Attribute names and values
		
		if (attr.equals("at")) {
			// For at, only the names field is answered; an unknown attribute or any other field
			// returns dflt.
			LDAPAttributeSchema as = (LDAPAttributeSchema)
				attrDefSpace.getValue(nm, null);
			if ((as == null) || !"names".equals(field)) {
				return dflt;
			}
			String aname = as.getName();
			String[] aaliases = as.getAliases();
			// The primary name goes first and the aliases follow shifted by one. A name "cn" with
			// aliases {"commonName"} gives the listing {"cn", "commonName"}, length aliases + 1.
			String[] anames = new String[aaliases.length + 1];
			for (int i = 0; i < aaliases.length; i++) {
				anames[i + 1] = aaliases[i];
			}
			anames[0] = aname;
			return new StringArrayListing(anames);
		} else if (attr.equals("oc")) {
			// objectclass attributes
			LDAPObjectClassSchema oc = (LDAPObjectClassSchema)
				ocDefSpace.getValue(nm, null);
			if ((field == null) || (oc == null)) {
				return dflt;
			}
			// These listings hold only what the class itself declares: its direct superiors and
			// its own required or optional attributes, without the inherited ones that getValue
			// adds.
			if (field.equals("sups")) {
				String[] sups = oc.getSuperiors();
				return new StringArrayListing(sups);
			} else if (field.equals("must")) {
				Enumeration attsE = oc.getRequiredAttributes();
				StringArrayListing musts =
					new StringArrayListing(attsE);
				// Guarded by isTracing so the message string is built only while tracing is on.
				if (XTL.isTracing)
					XTL.trace(Trace.EVAL_DETAIL, "SchemaSpace.getListing " +
							  "nm=" + name + ", musts=" + musts);
				return musts;
			} else if (field.equals("may")) {
				Enumeration attsE = oc.getOptionalAttributes();
				return new StringArrayListing(attsE);
			}
		} else {
			return dflt;
		}
		// Reached when an oc field is not sups, must or may.
		return dflt;
	}

	/**
	 *
	 * Return listing of objectClasses and attributeTypes and
	 * values of the schema.
	 * <table>
	 * 
	 * <tr><td>objectclasses</td><td>Listing of all object class definitions.</td></tr>
	 * <tr><td>auxiliary-objectclasses</td><td>Listing of all auxiliary object class definitions</td></tr>
	 * <tr><td>structural-objectclasses</td><td>Listing of all structural object class definitions</td></tr>
	 * <tr><td>attributetypes</td><td>Listing of all attribute type definitions</td></tr>
	 * <tr><td>ldapsyntaxes</td><td>Empty listing</td></tr>
	 * <tr><td>current</td><td>String value of current schema entry</td></tr>
	 *
	 * <tr><td>at[<i>attr</i>]names</td><td>Listing of the <i>attr</i> attribute name and aliases</td></tr>
	 *
	 * <tr><td>oc[<i>objectClass</i>]sups</td><td>Listing of the super objectclasses for the <i>objectClass</i> objectClass</td></tr>
	 * <tr><td>oc[<i>objectClass</i>]must</td>
	 * <td>Listing of the required attributes for the <i>objectClass</i> objectClass.</td>
	 * </tr>
	 * <tr><td>oc[<i>objectClass</i>]may</td><td>Listing of the optional attributes for the <i>objectClass</i> objectClass.</td></tr>
	 *
	 * </table>
	 *
	 * @param name field specifier.
	 * @param prefix prefix for string listings.
	 * @param dflt default.
	 * @return Listing of objectclasses, attributes, etc.
	 *
	 */
	public Listing getListing(String name, String prefix, Listing dflt) {
		// Same dispatch and parsing as the two-argument getListing, but most string listings here
		// are built with the prefix, and the whole-collection keys pass it on to their definition
		// spaces.
		if ((name == null) || name.length() == 0) {
			String[] s = new String[1];
			s[0] = schema.toString();
			return new StringArrayListing(s, prefix);
		}

		if (name.equals("entry.dn")) {
			String[] s = new String[1];
			s[0] = dn;
			return new StringArrayListing(s);
		}


		if (name.equals("objectclasses")) {
			return ocDefSpace.getListing(null, prefix, null);
		}

		if (name.equals("auxiliary-objectclasses")) {
			return ocAuxDefSpace.getListing(null, prefix, null);
		}

		if (name.equals("structural-objectclasses")) {
			return ocStrDefSpace.getListing(null, prefix, null);
		}

		if (name.equals("attributetypes")) {
			return attrDefSpace.getListing(null, prefix, null);
		}

		if (name.equals("ldapsyntaxes")) {
			return NullListing.NULL;
		}

		// Parsed as prefix[name]field exactly as in the other getListing; names with no '[' or a
		// leading '[' answer with the schema string.
		int x = name.indexOf('[');

		if (x <= 0) {
			String[] ar = new String[1];
			ar[0] = schema.toString();
			return new StringArrayListing(ar, prefix);
		}

		
		String attr = name.substring(0,x);
		int y = name.lastIndexOf(']');
		
		if ((attr == null) || (y < x)) {
			return dflt;
		}
		String nm = name.substring(x+1, y);
		String field = name.substring(y+1);

		// Attribute names and values
	
		if (attr.equals("at")) {
			// As in the other getListing, only the names field is answered for at: primary name
			// first, then aliases, each listing built with the prefix.
			LDAPAttributeSchema as = (LDAPAttributeSchema)
				attrDefSpace.getValue(nm, null);
			if ((as == null) || !"names".equals(field)) {
				return dflt;
			}
			String aname = as.getName();
			String[] aaliases = as.getAliases();
			String[] anames = new String[aaliases.length + 1];
			for (int i = 0; i < aaliases.length; i++) {
				anames[i + 1] = aaliases[i];
			}
			anames[0] = aname;
			return new StringArrayListing(anames, prefix);
		} else if (attr.equals("oc")) {

			// objectclass attributes

			LDAPObjectClassSchema oc = (LDAPObjectClassSchema)
				ocDefSpace.getValue(nm, null);
			if ((field == null) || (oc == null)) {
				return dflt;
			}
			if (field.equals("sups")) {
				String[] sups = oc.getSuperiors();
				return new StringArrayListing(sups, prefix);
			} else if (field.equals("must")) {
				Enumeration attsE = oc.getRequiredAttributes();
				StringArrayListing musts =
					new StringArrayListing(attsE, prefix);
				if (XTL.isTracing)
					XTL.trace(Trace.EVAL_DETAIL, "SchemaSpace.getListing " +
							  "nm=" + name + ", pre=" + prefix +
							  ", musts=" + musts);
				return musts;
			} else if (field.equals("may")) {
				Enumeration attsE = oc.getOptionalAttributes();
				return new StringArrayListing(attsE, prefix);
			}
		}
		// Reached for unknown prefixes and for oc fields other than sups, must or may.
		return dflt;
	}

	/**
	 *
	 * Return value of particular property of the schema.
	 * <table>
	 *
	 * <tr><td>objectclasses</td><td>ObjectClassDefinitionSpace for all object class definitions.</td></tr>
	 * <tr><td>auxiliary-objectclasses</td><td>ObjectClassDefinitionSpace for all auxiliary object class definitions</td></tr>
	 * <tr><td>structural-objectclasses</td><td>ObjectClassDefinitionSpace for all structural object class definitions</td></tr>
	 * <tr><td>attributetypes</td><td>AttributeDefinitonSpace for all attribute definitions</td></tr>
	 * <tr><td>ldapsyntaxes</td><td>The default value</td></tr>
	 *
	 * <tr><td><i>attr</i></td><td>AttributeDefinitionSpace for <i>attr</i> attribute</td></tr>
	 * <tr><td>at[<i>attr</i>]oid</td><td>OID of <i>attr</i>attribute</td></tr>
	 * <tr><td>at[<i>attr</i>]name</td><td>Primary name of <i>attr</i> attribute</td></tr>
	 * <tr><td>at[<i>attr</i>]names</td><td>Aliases of <i>attr</i> attribute</td></tr>
	 * <tr><td>at[<i>attr</i>]desc</td><td>Description of <i>attr</i> attribute</td></tr>
	 * <tr><td>at[<i>attr</i>]parent</td><td>Parent attribute of  <i>attr</i></td></tr>
	 * <tr><td>at[<i>attr</i>]equality</td><td>Equality matching rule for  <i>attr</i></td></tr>
	 * <tr><td>at[<i>attr</i>]ordering</td><td>Ordering matching rule for  <i>attr</i></td></tr>
	 * <tr><td>at[<i>attr</i>]substring</td><td>Substring matching rule for  <i>attr</i></td></tr>
	 * <tr><td>at[<i>attr</i>]syntax</td><td>Syntax for  <i>attr</i></td></tr>
	 *
	 *
	 * <tr><td>oc[<i>objectClass</i>]oid</td><td>OID of <i>objectClass</i> objectClass</td></tr>
	 * <tr><td>oc[<i>objectClass</i>]name</td><td>Primary name of <i>objectClass</i></td></tr>
	 * <tr><td>oc[<i>objectClass</i>]desc</td><td>Description of <i>objectClass</i></td></tr>
	 * <tr><td>oc[<i>objectClass</i>]type</td><td>Type of <i>objectClass</i>, e.g. AUXIIARY, STRUCTURAL, etc</td></tr>
	 * <tr><td>oc[<i>objectClass</i>]sups</td><td>Listing of the super objectclasses for the <i>objectClass</i> objectClass</td></tr>
	 * <tr><td>oc[<i>objectClass</i>]must</td>
	 * <td>Space with all the required attributes for the <i>objectClass</i> objectClass. Includes attributes required in the super classes.</td>
	 * </tr>
	 * <tr><td>oc[<i>objectClass</i>]may</td><td>Space with all the optional attributes for the <i>objectClass</i> objectClass. Includes optional attributes in the super classes.</td></tr>
	 *
	 * </table>
	 *
	 * @param name field specifier.
	 * @param dflt default.
	 * @return Value of the requested property.
	 */
	
	public Object getValue(String name, Object dflt) {

		// An empty name gives the schema string. The whole-collection keys below return the
		// definition space objects themselves, so callers can query them further.
		if ((name == null) || name.length() == 0) {
			return schema.toString();
		}
		if (name.equals("entry.dn")) {
			return dn;
		}
		if (name.equals("objectclasses")) {
			return ocDefSpace;
		}
		if (name.equals("auxiliary-objectclasses")) {
			return ocAuxDefSpace;
		}
		if (name.equals("structural-objectclasses")) {
			return ocStrDefSpace;
		}
		if (name.equals("attributetypes")) {
			return attrDefSpace;
		}
		if (name.equals("ldapsyntaxes")) {
			return dflt;
		}

		// Names with '[' after the first character are parsed into attr, nm and field as in
		// getListing. Names with no '[' or with it at position 0 fall through to the
		// single-attribute lookup at the end.
		int x = name.indexOf('[');

		if (x > 0) {
			String attr, nm, field;
			attr = name.substring(0,x);
			int y = name.lastIndexOf(']');
			if ((attr == null) || (y < x)) {
				return dflt;
			}
			nm = name.substring(x+1, y);
			field = name.substring(y+1);
			if (XTL.isTracing)
				XTL.trace(Trace.EVAL_DETAIL, this + ".getValue: name=" + name +
						  ", attr=" + attr + ", nm=" + nm +
						  ", field=" + field);

			// Attribute names and values

			if (attr.equals("at")) {
				LDAPAttributeSchema as = (LDAPAttributeSchema)
					attrDefSpace.getValue(nm, null);
				// An unknown attribute still answers "yes" when the field is exactly "mod", the
				// same answer a known attribute without a NO-USER-MODIFICATION qualifier gets
				// below; any other field returns dflt.
				if (as == null) {
					if ((field != null) && field.equals("mod")) {
						return "yes";
					}
					return dflt;
				}

				if (field == null) {
					return as.toString();
				}
				// oid, name and names must match exactly, while the rest match by prefix, so
				// "desc" and "description" both reach getDescription and "single" reaches the
				// "sin" case. The first matching test wins, so the order of these tests decides
				// which case a field reaches.
				if (field.equals("oid")) {
					return as.getOID();
				} else if (field.equals("name")) {
					return as.getName();
				} else if (field.equals("names")) {
					String[] names = as.getAliases();
					return new StringSpace(names);
				} else if (field.startsWith("desc")) {
					return as.getDescription();
				} else if (field.startsWith("obs")) {
					// Qualifier-backed fields return the first qualifier value, or null (not dflt)
					// when the qualifier is absent or has no values.
					String[] values = as.getQualifier("OBSOLETE");
					return ((values != null) && (values.length > 0)) ?
						values[0] : null;
				} else if (field.startsWith("par")) {
					return as.getSuperior();
				} else if (field.startsWith("eq")) {
					String[] values = as.getQualifier("EQUALITY");
					return ((values != null) && (values.length > 0)) ?
						values[0] : null;
				} else if (field.startsWith("ord")) {
					String[] values = as.getQualifier("ORDERING");
					return ((values != null) && (values.length > 0)) ?
						values[0] : null;
				} else if (field.startsWith("sub")) {
					String[] values = as.getQualifier("SUBSTR");
					return ((values != null) && (values.length > 0)) ?
						values[0] : null;
				} else if (field.startsWith("syn")) {
					return AttributeDefinitionSpace.syntaxToString(as.getSyntax());
				} else if (field.startsWith("sin")) {
					return as.isSingleValued() ? "yes" : null;
				} else if (field.startsWith("col")) {
					String[] values = as.getQualifier("COLLECTIVE");
					return ((values != null) && (values.length > 0)) ?
						values[0] : null;
				} else if (field.startsWith("mod")) {
					// Unlike the other qualifiers, an absent or empty NO-USER-MODIFICATION gives
					// "yes" rather than null.
					String[] values = as.getQualifier("NO-USER-MODIFICATION");
					return ((values != null) && (values.length > 0)) ?
						values[0] : "yes";
				} else if (field.startsWith("usage")) {
					String[] values = as.getQualifier("USAGE");
					return ((values != null) && (values.length > 0)) ?
						values[0] : null;
				} else if (field.startsWith("dn?")) {
					String ss = AttributeDefinitionSpace.
						syntaxToString(as.getSyntax());
					return dnSyntax.equals(ss) ? "yes" : null;
				}
				return dflt;
			} else if (attr.equals("oc")) {

				// objectclass attributes

				LDAPObjectClassSchema oc = (LDAPObjectClassSchema)
					ocDefSpace.getValue(nm, null);
				// An unknown object class yields an empty string rather than dflt, whatever the
				// field.
				if (oc == null) {
					return "";
				}

				if (field == null) {
					return oc.toString();
				}
				if (field.equals("oid")) {
					return oc.getOID();
				} else if (field.equals("name")) {
					return oc.getName();
				} else if (field.startsWith("desc")) {
					return oc.getDescription();
				} else if (field.startsWith("obs")) {
					return oc.isObsolete() ? "yes" : null;
				} else if (field.equals("type")) {
					return ObjectClassDefinitionSpace.toTypeString(oc.getType());
				} else if (field.equals("sups")) {
					return new StringSpace(oc.getSuperiors());
				} else if (field.equals("must")) {
					// must and may collect attributes from this class and from each class reached
					// through getSuperior links. A HashSet removes duplicates, so the result has
					// no set order; the Vector copy is what StringSpace is built from.
					Vector attsV = new Vector(getAllRequiredAttributes(oc));
					if (XTL.isTracing)
						XTL.trace(Trace.EVAL_DETAIL, 
								  "Required Attributes for oc '" + nm +
								  "' = " + attsV);
					return new StringSpace(attsV);
				} else if (field.equals("may")) {
					Vector attsV = new Vector(getAllOptionalAttributes(oc));
					if (XTL.isTracing)
						XTL.trace(Trace.EVAL_DETAIL,
								  "Optional Attributes for oc '" + nm +
								  "' = " + attsV);
					return new StringSpace(attsV);
				}
				return dflt;
			} else if (attr.equals("sx")) {
				return dflt;
			} else if (attr.equals("mr")) {
				schema.getMatchingRule(nm);
				return dflt;
			} else if (attr.equals("sd")) {
				return dflt;
			}

			return dflt;
		}

		// return attribute definition

		LDAPAttributeSchema as = (LDAPAttributeSchema)
			attrDefSpace.getValue(name, null);
		Vector v = new Vector();
		if (as != null) {
			v.addElement(as);
		}
		return new AttributeDefinitionSpace(v.elements());
	}

	/**
	 *
	 * This operation is not supported.
	 *
	 */
	
	public void setValue(String name, Object value) {
	}

	/**
	 *
	 * Returns the string value of a particular property of the schema.
	 *
	 * @param name field specifier.
	 * @param dflt default.
	 * @param spaces unused.
	 * @return String value of the requested property.
	 *
	 *
	 */
	
	public String getStringValue(String name, String dflt, Spaces spaces) {
		// Mirrors getValue's string answers but has no whole-collection keys. "objectclasses", for
		// example, falls through to the attribute lookup at the end and yields "" unless an
		// attribute has that name.
		if ((name == null) || name.length() == 0) {
			return schema.toString();
		}
		if (name.equals("entry.dn")) {
			return dn;
		}

		// Same prefix[name]field parsing as getValue; fields that getValue answers with a Space
		// (names, sups) and "dn?" are not handled here and end in dflt.
		int x = name.indexOf('[');

		if (x > 0) {
			String attr,nm,field;
			attr = name.substring(0,x);
			int y = name.lastIndexOf(']');
			if ((attr == null) || (y < x)) {
				return dflt;
			}
			nm = name.substring(x+1, y);
			field = name.substring(y+1);
			if (XTL.isTracing)
				XTL.trace(Trace.EVAL_DETAIL, this + ".getStringValue: name=" + name +
						  ", attr=" + attr + ", nm=" + nm +
						  ", field=" + field);

			// Attribute names and values
			
			if (attr.equals("at")) {
				LDAPAttributeSchema as = (LDAPAttributeSchema)
					attrDefSpace.getValue(nm, null);
				// As in getValue, an unknown attribute answers "yes" only for the exact field
				// "mod".
				if (as == null) {
					if ((field != null) && field.equals("mod")) {
						return "yes";
					}
					return dflt;
				}

				if (field == null) {
					return as.toString();
				}
				if (field.equals("oid")) {
					return as.getOID();
				} else if (field.equals("name")) {
					return as.getName();
				} else if (field.startsWith("desc")) {
					return as.getDescription();
				} else if (field.startsWith("obs")) {
					String[] values = as.getQualifier("OBSOLETE");
					return ((values != null) && (values.length > 0)) ?
						values[0] : null;
				} else if (field.startsWith("par")) {
					return as.getSuperior();
				} else if (field.startsWith("eq")) {
					String[] values = as.getQualifier("EQUALITY");
					return ((values != null) && (values.length > 0)) ?
						values[0] : null;
				} else if (field.startsWith("ord")) {
					String[] values = as.getQualifier("ORDERING");
					return ((values != null) && (values.length > 0)) ?
						values[0] : null;
				} else if (field.startsWith("sub")) {
					String[] values = as.getQualifier("SUBSTR");
					return ((values != null) && (values.length > 0)) ?
						values[0] : null;
				} else if (field.startsWith("syn")) {
					return AttributeDefinitionSpace.
						syntaxToString(as.getSyntax());
				} else if (field.startsWith("sin")) {
					return as.isSingleValued() ? "yes" : null;
				} else if (field.startsWith("col")) {
					String[] values = as.getQualifier("COLLECTIVE");
					return ((values != null) && (values.length > 0)) ?
						values[0] : null;
				} else if (field.startsWith("mod")) {
					// An absent NO-USER-MODIFICATION qualifier again gives "yes", while the other
					// qualifiers give null.
					String[] values = as.getQualifier("NO-USER-MODIFICATION");
					return ((values != null) && (values.length > 0)) ?
						values[0] : "yes";
				} else if (field.startsWith("usage")) {
					String[] values = as.getQualifier("USAGE");
					return ((values != null) && (values.length > 0)) ?
						values[0] : null;
				} 
				return dflt;
			} else if (attr.equals("oc")) {

				// objectclass attributes

				LDAPObjectClassSchema oc = (LDAPObjectClassSchema)
					ocDefSpace.getValue(nm, null);
				// An unknown object class gives "" regardless of the field or dflt.
				if (oc == null) {
					return "";
				}

				if (field == null) {
					return oc.toString();
				}
				if (field.equals("oid")) {
					return oc.getOID();
				} else if (field.equals("name")) {
					return oc.getName();
				} else if (field.startsWith("desc")) {
					return oc.getDescription();
				} else if (field.startsWith("obs")) {
					return oc.isObsolete() ? "yes" : null;
				} else if (field.equals("type")) {
					return ObjectClassDefinitionSpace.toTypeString(oc.getType());
				} else if (field.equals("must")) {
					// Joins only the class's own required attributes, each preceded by a space and
					// skipping nulls: {"cn","sn"} gives " cn sn", and no attributes gives "".
					// Inherited attributes are not included, unlike getValue.
					Enumeration attsE = oc.getRequiredAttributes();
					String s = "";
					String aname;
					while (attsE.hasMoreElements()) {
						aname = (String)attsE.nextElement();
						if (aname != null) {
							s += " " + aname;
						}
					}
					return s;
				} else if (field.equals("may")) {
					// Same joining for the class's own optional attributes, also with a leading
					// space before each name.
					Enumeration attsE = oc.getOptionalAttributes();
					String s = "";
					String aname;
					while (attsE.hasMoreElements()) {
						aname = (String)attsE.nextElement();
						if (aname != null) {
							s += " " + aname;
						}
					}
					return s;
				}
				return dflt;
			} else if (attr.equals("sx")) {
				return dflt;
			} else if (attr.equals("mr")) {
				schema.getMatchingRule(nm);
				return dflt;
			} else if (attr.equals("sd")) {
				return dflt;
			}

			return dflt;
		}

		// Without brackets the name is an attribute: its full definition string is returned, or ""
		// (not dflt) when unknown.
		LDAPAttributeSchema as = (LDAPAttributeSchema)
			attrDefSpace.getValue(name, null);
		return (as != null) ?
			as.toString() : "";
	}
	
	/**
	 * Package-private accessor for the wrapped schema.
	 */
	LDAPSchema getSchema() {
		return schema;
	}

	/**
	 * Returns the named class together with all its transitive superiors, as an array in HashSet
	 * order. The name itself is always included, even when the schema has no such class.
	 */
	public String[] getAncestors(String ocName) {
		HashSet set = new HashSet();
		set.add(ocName);
		HashSet ancs = getAncestors(set);
		if (XTL.isTracing)
			XTL.trace(Trace.EVAL_DETAIL, this + ".getAncestors enter: ocName=" +
					  ocName + " => " + ancs );
		String[] ancsA = new String[ancs.size()];
		ancsA = (String[]) ancs.toArray(ancsA);

		return ancsA;
	}
	
	/**
	 * Adds to ocNames, and returns that same set, every superior reachable from its members. Each
	 * call gathers the direct superiors of all current names and, if any is new, recurses on those
	 * superiors alone and merges the result. For person with superior top, {"person"} gives
	 * parents {"top"}; the call on {"top"} finds no parents and returns {"top"}, so the result is
	 * {"person","top"}.
	 */
	HashSet getAncestors(HashSet ocNames) {
		HashSet parents = new HashSet();

		Iterator itr = ocNames.iterator();
		while (itr.hasNext()) {
			String ocName = (String)itr.next();
			// Looks classes up in the schema directly, not through ocDefSpace; a name the schema
			// lacks stays in the set but adds no parents.
			LDAPObjectClassSchema oc = schema.getObjectClass(ocName);
			if (oc == null) {
				continue;
			}
			String[] sups = oc.getSuperiors();
			if (sups != null) {
				for (int i = 0; i < sups.length; i++) {
					parents.add(sups[i]);
				}
			}
		}
			
		if (!ocNames.containsAll(parents)) {
			ocNames.addAll(getAncestors(parents));
		}

		return ocNames;
	}

	/**
	 * Collects the class's own required attributes, skipping nulls, then recurses into the class
	 * named by getSuperior and merges its set. The walk stops when there is no superior or
	 * ocDefSpace cannot resolve it, and only the single name getSuperior returns is followed,
	 * while getAncestors walks the whole getSuperiors array.
	 */
	HashSet getAllRequiredAttributes(LDAPObjectClassSchema oc)
	{	
		HashSet atts = new HashSet();
		
		Enumeration attsE = oc.getRequiredAttributes();
		while (attsE.hasMoreElements())
		{
			String att = (String) attsE.nextElement();
			if (att != null) atts.add(att);
		}

		String parent = oc.getSuperior();
		if (parent != null)
		{
			LDAPObjectClassSchema parOC = (LDAPObjectClassSchema)
						ocDefSpace.getValue(parent, null);
			if (parOC != null)
			{
				HashSet parAtts = getAllRequiredAttributes(parOC);
				atts.addAll(parAtts);
			}
		}

		return atts;
	}

	/**
	 * Same walk as getAllRequiredAttributes but over optional attributes; the two sets are built
	 * separately, so one attribute can appear in both.
	 */
	HashSet getAllOptionalAttributes(LDAPObjectClassSchema oc)
	{	
		HashSet atts = new HashSet();
		
		Enumeration attsE = oc.getOptionalAttributes();
		while (attsE.hasMoreElements())
		{
			String att = (String) attsE.nextElement();
			if (att != null) atts.add(att);
		}

		String parent = oc.getSuperior();
		if (parent != null)
		{
			LDAPObjectClassSchema parOC = (LDAPObjectClassSchema)
						ocDefSpace.getValue(parent, null);
			if (parOC != null)
			{
				HashSet parAtts = getAllOptionalAttributes(parOC);
				atts.addAll(parAtts);
			}
		}

		return atts;
	}
}
