/*
 * Parses a DN and yields either one string, written as a text node into the output, or a
 * StringSpace of its components registered under id. The DN comes from the value parameter or,
 * when that is absent, from the evaluated content. eval picks the branch by op, with normalize as
 * the default. The single-string ops set value and the list ops set space, and whichever is set
 * decides how the result is delivered.
 */
package com.meltatra.xtl.ldap.tags;

import com.meltatra.dom.Document;
import com.meltatra.xtl.Space;
import com.meltatra.xtl.Spaces;
import com.meltatra.xtl.Trace;
import com.meltatra.xtl.XTL;
import com.meltatra.xtl.core.spaces.StringSpace;
import com.meltatra.xtl.core.tags.AttrValueElement;
import com.meltatra.xtl.dom.XTLElement;

import netscape.ldap.util.DN;

import org.w3c.dom.Element;
import org.w3c.dom.Text;

/**
 *    This element performs operations for manipulating DN data:
 *<PRE>
 *      &lt;ldap:dn id="[id (space) of returned result, required for the 'list' ops]"
 *                 level="[level of the space created for the 'list' ops]"
 *                 value="[DN value. if not given, the evaluated content is used.]"
 *                 op="[normalize|parent|leaf|leaf.value|list|list.values|list.rev|
 *                      list.values.rev] default is normalize.]"&gt;
 *          [content that evaluates to the DN, if no 'value' attribute is given]
 *      &lt;/ldap:dn&gt;
 *</PRE>
 *  normalize: the result is the normalized DN.
 *  parent: the result is the parent DN.
 *  leaf: the result is the leaf component (first attribute=value of the DN).
 *  leaf.value: the result is the value of the leaf component.
 *  list, list.values: a space of the components (or their values) is stored under 'id'.
 *  list.rev, list.values.rev: as above, in reverse order.
 *
 * An example of the tag to get the parent of a DN:
 *<PRE>
 *       &lt;ldap:dn op="parent"&gt;cn=jdoe,ou=people&lt;/ldap:dn&gt;
 *</PRE>
 *  Result is 'ou=people'.
 */
public class LDAPDN extends XTLElement {
  /**
   * Evaluates LDAP dn extension tag
   */
  public boolean eval(Spaces spaces, Document newDoc, Element current) {
    String elementName = (current != null) ? current.getNodeName() : "null";    
    try {
      String op = this.getNamedParam("op", spaces, "normalize");
      // level and id matter only to the list ops, where they are passed to addSpace; id is also
      // required by those ops.
      String level = this.getNamedParam("level", spaces, null);
      String id = this.getNamedParam("id", spaces, null);
      String dnStr = this.getNamedParam("value", spaces, null);
      if (op == null)
        return this.doExcept("missingAttribute", "op is a required attribute", spaces, newDoc, current);
      if (XTL.isTracing)
        XTL.trace(Trace.EVAL, getTagName()+ "[" + elementName + "] op=" + op +", level=" + level +", id=" + id);
      // Content is evaluated only when value is absent; an explicit value skips the children
      // entirely.
      if (dnStr == null) {
        // evaluate children elements, if dn value is not provided
        AttrValueElement newElem = new AttrValueElement();
        newElem.init(newDoc, "ldap:dn.value");
        this.stepChildren(spaces, newDoc, newElem);
        // With no child result there is no DN to parse, so the tag ends through doExcept.
        if (newElem.size() < 1)
          return this.doExcept("too few children", "must have a dn", spaces, newDoc, current);
        // The holder's evaluated content becomes the DN string parsed below.
        dnStr = newElem.getNodeValue(true); // evaluated content is the DN string
      }
      DN dn = new DN(dnStr); // construct the DN from the provided value
      if (XTL.isTracing)
        XTL.trace(Trace.EVAL, getTagName()+ "[" + elementName + "] evaluated dn='" +dn.toString() +"'");
      // store the dn and return
      String value = null; // dn string value
      Space space = null; // list space value
      // Branches are tested by exact string match; the comparison is case-sensitive.
      if (op.equals("parent"))
        value = dn.getParent().toString();
      else if (op.equals("leaf")) {
        // explodeDN(false) keeps the type names: 'cn=jdoe,ou=people' gives ['cn=jdoe',
        // 'ou=people'], so leaf is 'cn=jdoe'. A DN with no components yields an empty string.
        String rdns[] = dn.explodeDN(false);
        if (rdns != null && rdns.length > 0)
          value = rdns[0];
        else
          value = "";
      } // end else if 
      else if (op.equals("leaf.value")) {
        // explodeDN(true) drops the type names, so the same DN gives the leaf value 'jdoe'.
        String rdns[] = dn.explodeDN(true);
        if (rdns != null && rdns.length > 0)
          value = rdns[0];
        else
          value = "";
      } // end else if 
      else if (op.equals("normalize")) {
        // The DN is parsed and then written back out as a string.
        value = dn.toString(); 
      }
      else if (op.equals("list")) {
        // List ops need id to register the space; without it they end through doExcept.
        if (id != null) {
          space = new StringSpace(dn.explodeDN(false)); 
        }
        else {
          return this.doExcept("missing id", "must have an id to list a DN", spaces, newDoc, current);
        }
      }
      else if (op.equals("list.values")) {
        if (id != null) {
          // Value-only components: 'cn=jdoe,ou=people' lists as 'jdoe', 'people'.
          space = new StringSpace(dn.explodeDN(true)); 
        }
        else {
          return this.doExcept("missing id", "must have an id to list a DN", spaces, newDoc, current);
        }
      }
      else if (op.equals("list.rev")) {
        if (id != null) {
          String rdns[] = dn.explodeDN(false); 
          // A null array leaves space null, so nothing is stored and the tag still returns true.
          if (rdns != null) {
            String revrdns[] = new String[rdns.length];             
            for (int i=0; i < rdns.length; i++) {
              // Reverses by index: with two components, i=0 takes rdns[1] and i=1 takes rdns[0],
              // so 'cn=jdoe,ou=people' lists as 'ou=people', 'cn=jdoe'.
              revrdns[i] =  rdns[rdns.length-i-1];
            } // end for
            space = new StringSpace(revrdns); 
          }
        }
        else {
          return this.doExcept("missing id", "must have an id to list a DN", spaces, newDoc, current);
        }
      }
      else if (op.equals("list.values.rev")) {
        if (id != null) {
          String rdns[] = dn.explodeDN(true); 
          if (rdns != null) {
            String revrdns[] = new String[rdns.length];             
            for (int i=0; i < rdns.length; i++) {
              revrdns[i] =  rdns[rdns.length-i-1];
            } // end for
            space = new StringSpace(revrdns); 
          }
        }
        else {
          return this.doExcept("missing id", "must have an id to list a DN", spaces, newDoc, current);
        }
      }
      // make a TextNode as the result to be pasted on the hierarchy
      if (value != null) {
        // The branches above set at most one of value and space. An op that matches no branch
        // leaves both null, and the tag returns true with no output.
        Text result = newDoc.createTextNode(value);
        addResult(newDoc, current, result);
      }
      else if (space != null) 
        spaces.addSpace(level, id, space);
      return true;
    } catch (Exception ex) {
      XTL.log(ex, getTagName()+ "[" + elementName + "]");
      return this.doExcept(ex.getClass().getName(), ex.getMessage(), spaces, newDoc, current);
    }
  }
}
