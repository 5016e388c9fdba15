/*
 * Builds one LDAPModification and appends it to a Vector kept in a space, for a later ldap:modify
 * to send as a batch. eval maps op to add, delete or replace, finds or creates the Vector under id
 * and mods, and evaluates its children into a temporary value holder. The attribute name comes
 * from attr or from the first child. The values come from the remaining children in text mode, or
 * from one byte array read from another space in binary mode.
 */
package com.meltatra.xtl.ldap.tags;

import com.meltatra.dom.Document;
import com.meltatra.xtl.Spaces;
import com.meltatra.xtl.Trace;
import com.meltatra.xtl.XTL;
import com.meltatra.xtl.core.tags.AttrValueElement;
import com.meltatra.xtl.dom.XTLElement;
import com.meltatra.xtl.ldap.Util;

import java.util.Vector;

import netscape.ldap.LDAPAttribute;
import netscape.ldap.LDAPModification;

import org.w3c.dom.Element;

/**
 *    This element adds a modification for an attribute name and optional values:
 *<PRE>
 *      &lt;ldap:mod 
 *              op="[add, replace, delete. default is
 *                   op=add.  This attribute determines the kind of the
 *                   modification. any other value makes the element fail.
 *                   a delete modification needs no values.]"]
 *              [mods="[attribute modifications description for storing the modifications
 *                      to perform. default is private attribute '##[attribute-mods]##']"]
 *              [id="[id (space) for storing the modifications, compare to the 'id' value
 *                    of an &lt;ldap:put&gt; tag,  default is 'local']"]
 *              [attr="[explicit attribute modification description, overridding
 *                      the content value.]"]
 *              [from-name="[attribute name value that is used to specify value, when the
 *                           attribute value is to be obtained as binary.  compare to the
 *                           'name' value of an &lt;ldap:get&gt; tag.]"]
 *              [from-id="[id (space) value that is used to specify value, when the
 *                         attribute value is to be obtained as binary.  compare to the
 *                         'id' value of an &lt;ldap:get&gt; tag.]"]
 *              [mode="[text|binary.  default is text.  Text mode provides the ability
 *                      to add multiple values to the attribute description.  Binary mode
 *                      gets a binary value from the specified space and adds it as a
 *                      single value.]"]
 *           template that evaluates to 'name of the attribute type to
 *           modify', then subsequent children elements provide value or values:
 *        &gt; (template)--[if no attribute description value is provided as an attribute
 *                          of the enclosing element, this child element, after template
 *                          evaluation, is takem as the attribute description to modify.]
 *                      .
 *                      .
 *                      .
 *                      [child elements are evaluated, to provided attribute value or
 *                       values for the change.]
 *      &lt;/ldap:mod&gt;
 * 
 *</PRE>
 * An example of the tag and 'setup' usage is:
 *<PRE>
 *           &lt;!-- add the first modification to the attribute mod list.
 *                The modification is a 'replace' operaton --&gt;
 *           &lt;ldap:mod op="replace" mods="##[attribute-mods]##"&gt;
 *              &lt;xsl:text&gt;mail&lt;/xsl:text&gt;
 *              &lt;xsl:value-of select="$email-address" /&gt;
 *           &lt;/ldap:mod&gt;
 * 
 *           &lt;!-- add the second modification to the attribute mod list.
 *                The modification is a 'replace' operaton --&gt;
 *           &lt;ldap:mod attr="telephoneNumber" op="replace" mods="##[attribute-mods]##"&gt;
 *              &lt;xsl:value-of select="$phone-number" /&gt;
 *           &lt;/ldap:mod&gt;
 * 
 *           &lt;!-- add the third modification to the attribute mod list.
 *                The modification is 'add one value 'To see:$home-location' 
 *                to the set of title values for the entry'  --&gt;
 *           &lt;ldap:mod op="add" mods="##[attribute-mods]##"&gt;
 *              &lt;xsl:text&gt;title&lt;/xsl:text&gt;
 *              &lt;xsl:text&gt;To see: &lt;/xsl:text&gt;&lt;xsl:value-of select="$home-location" /&gt;
 *           &lt;/ldap:mod&gt;
 * 
 *           &lt;!-- add the fourth modification to the attribute mod list.
 *                The modification deletes all values of
 *                the 'userCertificate' attribute for the entry'  --&gt;
 *           &lt;ldap:mod op="delete" mods="##[attribute-mods]##"&gt;
 *              &lt;xsl:text&gt;usercertificate&lt;/xsl:text&gt;
 *           &lt;/ldap:mod&gt;
 * 
 *        &lt;ldap:modify host="localhost" port="389" dn="cn=John Doe,ou=people,o=example"
 *              id="local" mods="##[attribute-mods]##" /&gt;
 *</PRE>
 */
public class LDAPMod extends XTLElement {
  /**
   * Evaluates LDAP modification tag
   */
  public boolean eval(Spaces spaces, Document newDoc, Element current) {
    String elementName = (current != null) ? current.getNodeName() : "null";    
    try {
      String modsName = this.getNamedParam("mods", spaces, "##[attribute-mods]##");
      String modsId = this.getNamedParam("id", spaces, "local");
      // Defaults to add. Any op other than add, delete or replace returns false before the Vector
      // is looked up or changed.
      String modOpString = this.getNamedParam("op", spaces, "add");
      String mode = this.getNamedParam("mode", spaces, "text");      
      String fromName = this.getNamedParam("from-name", spaces, null);
      String attrName = this.getNamedParam("attr", spaces, null);
      String fromId= this.getNamedParam("from-id", spaces, null);
      // The code is taken from the LDAP SDK constants and passed unchanged into the
      // LDAPModification.
      int modOp = 0;
      if (modOpString.equals("add"))
        modOp = LDAPModification.ADD;
      else if (modOpString.equals("delete"))
        modOp = LDAPModification.DELETE;
      else if (modOpString.equals("replace"))
        modOp = LDAPModification.REPLACE;
      else
        return false; // unknown operation
      if (XTL.isTracing)
        XTL.trace(Trace.EVAL_DETAIL, getTagName()+ "[" + elementName + "] mods=" + modsName +", id=" +modsId +", op=" + modOpString +", mode=" +mode+", from-id=" +fromId + ", from-name=" +fromName+", attr=" +attrName);
      // Same lookup-or-create as ldap:modify, so with the defaults 'local' and
      // '##[attribute-mods]##' both tags work on one Vector. A stored value of another type fails
      // the cast and ends in the catch.
      Vector mods = (Vector)spaces.getValue(modsId, modsName, null); // list of modifications for LDAP operation
      if (mods == null) { // need to create one
        mods = new Vector();
        spaces.setValue(modsId, modsName, mods);
      }
      // evaluate children elements
      AttrValueElement newElem = new AttrValueElement();
      // Children are evaluated into this holder rather than into the output, giving one item per
      // child result.
      newElem.init(newDoc, "ldap:mod.values");
      this.stepChildren(spaces, newDoc, newElem);
      // in text mode, operations other than delete need at least the attribute description
      if (modOp != LDAPModification.DELETE && mode.equals("text") && newElem.size() < 1)
        return this.doExcept("too few children", "must have attribute description", spaces, newDoc, current);
      // The attribute name can come either from the attribute specification or
      // the first child of the :mod element.
      int startindex = 0; // all children are values
      // Example from the tag docs: children 'title' and 'To see: ...' with no attr give the name
      // 'title' and one value. With attr set, every child is a value.
      if (attrName == null) { // get from first child values
        attrName = newElem.item(0).toString();
        startindex = 1; // skip the first, since it is the attr name
      } // end if -- get from first child values
      // An empty name returns false without doExcept, so no modification is appended.
      if (attrName.equals(""))
        return false; // empty attribute == error
      LDAPModification mod = null;
      // Only the exact value 'binary' reads bytes; any other mode uses the child values. A
      // text-mode delete with attr set and no children carries an attribute with no values.
      if (!mode.equals("binary")) { // text mode: children provide the values
        LDAPAttribute attr = new LDAPAttribute(attrName);
        new Vector();
        for (int i=startindex; i<newElem.size(); i++) {
          String valstr = newElem.item(i).toString(); // add values
          attr.addValue(valstr);
        } // end for -- index over values
        mod = new LDAPModification(modOp, attr);
      } // end if -- text mode
      else { // mode=binary. no other values allowed in binary mode
        // from-id has no default here, unlike ldap:attr. A stored value that is not a byte array
        // fails the cast and ends in the catch.
        byte[] buf = (byte[])spaces.getValue(fromId, fromName, null);
        // The hex text is built for the trace line below; Math.max keeps the start index at 0 when
        // the text is shorter than 20 characters.
        String bufS = Util.toHex(buf);
        if (XTL.isTracing)
          XTL.trace(Trace.EVAL_DETAIL, getTagName()+ "[" + elementName + "] binary: last 20 bytes = " +bufS.substring(Math.max(0, bufS.length()-20)));        
        // The whole buffer becomes the single value of the attribute.
        LDAPAttribute attr = new LDAPAttribute(attrName, buf);
        mod = new LDAPModification(modOp, attr);
      } // else -- get value from space
      // Appending keeps the order in which the ldap:mod tags ran, which is the order ldap:modify
      // sends them in.
      if (mods != null)
        mods.addElement(mod);
      return true;
    } catch (Exception ex) {
      // The exception message is added to the log line as well as being passed to doExcept.
      XTL.log(ex, getTagName()+ "[" + elementName + "]" + " msg=" +ex.getMessage());
      return this.doExcept(ex.getClass().getName(), ex.getMessage(), spaces, newDoc, current);
    }
  }
}
