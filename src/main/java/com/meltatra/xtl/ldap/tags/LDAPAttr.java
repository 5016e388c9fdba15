/*
 * Adds one attribute to an LDAPAttributeSet kept in a space, for a later ldap:add to send. eval
 * finds or creates the set under id and attrs, then evaluates its children into a temporary value
 * holder. The attribute name comes from the attr parameter or from the first child. The values
 * come from the remaining children or, in binary mode, from a single byte array read from another
 * space.
 */
package com.meltatra.xtl.ldap.tags;

import com.meltatra.dom.Document;
import com.meltatra.xtl.Spaces;
import com.meltatra.xtl.Trace;
import com.meltatra.xtl.XTL;
import com.meltatra.xtl.core.tags.AttrValueElement;
import com.meltatra.xtl.dom.XTLElement;

import netscape.ldap.LDAPAttribute;
import netscape.ldap.LDAPAttributeSet;

import org.w3c.dom.Element;

/**
 *    This element adds an attribute name and optional values to an attribute set.
 *    This element is similar in syntax to the &lt;ldap:mod&gt; element.
 *<PRE>
 *      &lt;ldap:attr 
 *              [attrs="[attribute description for storing the attribute set.
 *                       default is private attribute '##[attribute-set]##']"]
 *              [id="[id (space) for storing the attribute set, compare to the 'id' value
 *                    of an &lt;ldap:put&gt; tag,  default is 'local']"]
 *              [attr="[explicit attribute description, overridding
 *                      the content value.]"]
 *              [from-name="[attribute name value that is used to specify value, when the
 *                           attribute value is to be obtained as binary.  compare to the
 *                           'name' value of an &lt;ldap:get&gt; tag.]"]
 *              [from-id="[id (space) value that is used to specify value, when the
 *                         attribute value is to be obtained as binary.  compare to the
 *                         'id' value of an &lt;ldap:get&gt; tag. default is 'request.params']"]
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
 *      &lt;/ldap:attr&gt;
 * 
 *</PRE>
 * An example of the tag and 'setup' usage is:
 *<PRE>
 *        &lt;!-- add the attribute to the attribute set --&gt;
 *        &lt;ldap:attr attr="mail" attrs="##[attribute-set]##"&gt;
 *           &lt;xsl:value-of select="$email-address" /&gt;
 *        &lt;/ldap:attr&gt;
 *</PRE>
 */
public class LDAPAttr extends XTLElement {

  public boolean eval(Spaces spaces, Document newDoc, Element current) {
    String elementName = (current != null) ? current.getNodeName() : "null";    
    try {
      String attrsName = this.getNamedParam("attrs", spaces, "##[attribute-set]##");
      String attrsId = this.getNamedParam("id", spaces, "local");
      String mode = this.getNamedParam("mode", spaces, "text");      
      String fromName = this.getNamedParam("from-name", spaces, null);
      String attrName = this.getNamedParam("attr", spaces, null);
      String fromId= this.getNamedParam("from-id", spaces, "request.params");
      // Same lookup-or-create as ldap:add. With both defaults ('local' and '##[attribute-set]##')
      // the two tags share one set.
      LDAPAttributeSet attrs = (LDAPAttributeSet)spaces.getValue(attrsId, attrsName, null); // attribute set for the LDAP entry
      if (attrs == null) { // need to create one
        attrs = new LDAPAttributeSet();
        // Stored at once so this and later ldap:attr tags on the same key append to one set.
        spaces.setValue(attrsId, attrsName, attrs);
      }
      // evaluate children elements
      AttrValueElement newElem = new AttrValueElement();
      // Children are evaluated into this holder instead of the output document, so each child's
      // result becomes one indexed item.
      newElem.init(newDoc, "ldap:add.values");
      this.stepChildren(spaces, newDoc, newElem);
      // Text mode needs at least one child; binary mode skips this check.
      if (mode.equals("text") && newElem.size() < 1)
        return this.doExcept("too few children", "must have attribute description", spaces, newDoc, current);
      // The attribute name can come either from the attribute specification or
      // the first child of the :attr element.
      int startindex = 0; // all children are values
      // Example: children 'mail' and 'a@b' with no attr parameter give the name 'mail' and one
      // value, 'a@b'. With attr='mail', both children become values.
      if (attrName == null) { // get from first child values
        attrName = newElem.item(0).toString();
        startindex = 1; // skip the first, since it is the attr name
      } // end if -- get from first child values
      if (XTL.isTracing)
        XTL.trace(Trace.EVAL, getTagName()+ "[" + elementName + "] attrs=" + attrsName +", attribute description=" + attrName +",mode=" +mode);
      // Returns false without calling doExcept, so nothing is added when the name evaluates to
      // empty.
      if (attrName.equals(""))
        return false; // empty attribute == error
      LDAPAttribute attr = new LDAPAttribute(attrName);
      // Only the exact value 'binary' takes the else branch; any other mode reads the values from
      // the children.
      if (!mode.equals("binary")) { // text mode: children provide the values
        for (int i=startindex; i<newElem.size(); i++) {
          String valstr = newElem.item(i).toString(); // add values
          attr.addValue(valstr);
        } // end for -- index over values
      } // end if -- text mode
      else { // mode=binary. no other values allowed in binary mode
        // Binary mode ignores the child values and adds one value read from from-id (default
        // 'request.params') under from-name. A stored value that is not a byte array fails the
        // cast and ends in the catch.
        byte[] buf = (byte[])spaces.getValue(fromId, fromName, null);
        attr.addValue(buf);
      } // else -- get value from space
      if (attrs != null)
        attrs.add(attr);
      return true;
    } catch (Exception ex) {
      // Failures are logged with the tag and element name, then turned into the tag's result by
      // doExcept.
      XTL.log(ex, getTagName()+ "[" + elementName + "]");
      return this.doExcept(ex.getClass().getName(), ex.getMessage(), spaces, newDoc, current);
    }
  }
}
