/*
 * Base template element. Evaluating it copies itself into a new output document, resolving each
 * attribute through its AttrType and evaluating its children beneath the copy; quoting writes an
 * escaped, indented text listing instead. setAttribute records how each attribute is to be
 * resolved, and getNamedParam reads tag parameters through the same type table. The protected
 * helpers (stepChildren, quoteChildren, forAll, doExcept, doFail) let subclasses build their own
 * behaviour. addResult decides where output goes when there is no current parent.
 */
package com.meltatra.xtl.dom;

import com.meltatra.dom.Attr;
import com.meltatra.dom.Document;
import com.meltatra.xtl.Listing;
import com.meltatra.xtl.Spaces;
import com.meltatra.xtl.Tag;
import com.meltatra.xtl.Trace;
import com.meltatra.xtl.XTL;

import java.util.Enumeration;
import java.util.Hashtable;

import org.w3c.dom.Node;

public class Element extends com.meltatra.dom.Element
  implements Tag
  {
    /**
     * Maps each attribute name to the kind of its attribute value
     * (Direct, Indirect, New, Default or a substitution of one of these).
     */
    protected Hashtable attrTypes = new Hashtable() ;

    /**
     * Maps raw attribute strings that contain a substitution to their parsed Substitution; filled
     * by setAttribute and read by AttrType's Subst variant through the element passed to it.
     */
    protected Hashtable substitutions = new Hashtable();

    /**
     * Counts constructed instances; being private, it is changed only by the constructors and the
     * static accessors below.
     */
    private static int instanceCount = 0;

    public Element()
      {
        instanceCount = ++instanceCount;
      }

    public Element(boolean doCount)
      {
        // Passing false builds an element that is left out of the count.
        if (doCount)
          instanceCount = ++instanceCount;
      }

    /**
    * Debug method to get the number of instances of this class.
    */
    public static int
    getInstanceCount()
      {
        return instanceCount;
      }

    /**
     * Debug method to set the number of instances.
     * Used to reset the count to 0.
     */
    public static void
    setInstanceCount(int count)
      {
        instanceCount = count;
      }
    
    /** Return the number of chilren for this Element */
    public int
    size()
      {
        return (children != null ? children.size() : 0);
      }

    public void
    init(Document owner, String tagName)
      {
        super.init(owner, tagName);
      }

    protected void
    addResult(Document newDoc, org.w3c.dom.Element current, Node result)
      {
        // With no parent the result becomes the document root. A non-element result is wrapped
        // first, because a DOM document can hold an element as its root but not text.
        if (current == null)
          {
            if (XTL.isTracing)
              XTL.trace(Trace.NAME_DETAIL,
                getTagName() + "[anon-top-level]" +
                " adding document root[" + result.getClass().getName() + "]" +
                " = '" + result + "'");

            if (result instanceof org.w3c.dom.Element)
              {
                /*
                 * Note: we cannot add a document node here
                 */

                newDoc.appendChild((org.w3c.dom.Element)result);
              }
            else
              {
                /*
                 * Create a parent node to wrap the result
                 */

                final WrapperElement wrapper = new WrapperElement();

                wrapper.init(newDoc, "wrapper");

                wrapper.appendChild(result);

                newDoc.appendChild(wrapper);
              }
          }
        else
          {
            current.appendChild(result);
          }
      }

    protected boolean
    stepChildren(Spaces spaces, Document newDoc, org.w3c.dom.Element current)
      {
        boolean status = true;

        // Every child is evaluated even after one returns false, because &= does not
        // short-circuit; the result is false if any child failed and true when there are no
        // children.
        if (children != null)
          {
            Enumeration cs = children.elements();

            while (cs.hasMoreElements())
              {
                Tag tag = (Tag)cs.nextElement();

                // Children write into current itself, so this element produces no node of its own
                // in the output.
                status &= tag.eval(spaces, newDoc, current);
              }
          }

        return status;
      }

    protected boolean
    quoteChildren(Spaces spaces, Document newDoc, org.w3c.dom.Element current)
      {
        boolean status = true;

        if (children != null)
          {
            Enumeration cs = children.elements();

            while (cs.hasMoreElements())
              {
                Tag tag = (Tag)cs.nextElement();

                // Mirrors stepChildren, with the same non-short-circuit status.
                status &= tag.quote(spaces, newDoc, current);
              }
          }

        return status;
      }

    /* This is slightly painful to use.  Really we need a higher order
    continuation-based function. */
    protected boolean
    forAll(Listing ls, Spaces spaces, Document newDoc, org.w3c.dom.Element current)
      {
        boolean status = true;

        // The children run once for each row the listing advances to, each time into the same
        // current element; a row whose children fail makes the result false.
        while (ls.next())
          status &= stepChildren(spaces, newDoc, current);

        return status;
      }

    protected void
    copyAttrs(org.w3c.dom.Element newElem, Hashtable excludedAttrs, Spaces spaces)
      {
        for (int i = 0; i < attrs.getLength(); ++i)
          {
            final Attr attr = (Attr)attrs.item(i);
            // Only the presence of a key in excludedAttrs matters; its mapped value is ignored.
            final String attrName = attr.getName();

            // attributes to be excluded are in the hastable
            if (excludedAttrs == null || excludedAttrs.get(attrName) == null)
              {
                final String attrValue = attr.getValue();
                // Each attribute is expected to have a type entry, recorded by setAttribute or by
                // getNamedParam when it adds a defaulted attribute.
                final AttrType attrType =
                  (AttrType)attrTypes.get(attrName);

                // A null default is passed, so resolution has no fallback string of its own.
                final String effectiveValue =
                  attrType.getValue(attrName, attrValue, null, spaces, this);

                newElem.setAttribute(attrName, effectiveValue);
              }
          }
      }

    public boolean
    eval(Spaces spaces, Document newDoc, org.w3c.dom.Element current)
      {
        if (XTL.isTracing)
          XTL.trace(Trace.HTML_DETAIL,
            "Element.eval BEGIN " + getNodeName() + " " +
              (current != null ? current.getNodeName() : "null"));

        boolean status = true;

        /*
         * For this just copy the tag over but expand the attribute
         * and children assuming they are there
         */

        final org.w3c.dom.Element newElem = newDoc.createElement(getTagName());

        // The copy is attached before its attributes and children are filled in, so at the top
        // level it becomes the document root and the children append beneath it.
        addResult(newDoc, current, newElem);

        copyAttrs(newElem, null, spaces);

        /* Step the children */

        if (children != null)
          {
            Enumeration cs = children.elements();

            while (cs.hasMoreElements())
              {
                Tag tag = (Tag)cs.nextElement();
                // Children are evaluated with the copy as their parent, which nests the output the
                // same way as the template.
                status &= tag.eval(spaces, newDoc, newElem);
              }
          }

        if (XTL.isTracing)
          XTL.trace(Trace.HTML_DETAIL,
            "Element.eval END " + getNodeName() + " " +
              (current != null ? current.getNodeName() : "null"));

        return status;
      }

    /**
     * A newline followed by 32 spaces; prefixes of it put each attribute after the first on its
     * own line.
     */
    private static String blanks = "\n                                ";

    public boolean
    quote(Spaces spaces, Document newDoc, org.w3c.dom.Element current)
      {
        if (XTL.isTracing)
          XTL.trace(Trace.NAME_DETAIL,
            "Element.quote " + getNodeName() + " " +
              (current != null ? current.getNodeName() : "null"));

        boolean status = true;

        // The indents space supplies the current indent and the step added for each nesting level.
        String indent = spaces.getStringValue("indents", "current");
        String indentIncr = spaces.getStringValue("indents", "incr");

        // put out start tag
        String s = indent + "&lt;" + getTagName();
        // For tag "table" this takes 4 characters, a newline and 3 spaces; the string covers tag
        // names of up to 34 characters.
        String newlineBlanks =
          blanks.substring(0, getTagName().length() - 1);
        String attrIndent = " ";
        for (int i = 0; i < attrs.getLength(); ++i)
          {
            final Attr attr = (Attr)attrs.item(i);
            // Attribute values are written raw, without resolving their AttrType.
            s += attrIndent + attr.getName() + "=\"" + attr.getValue() + "\"";
            attrIndent = newlineBlanks;
          }

        org.w3c.dom.Text newElem;

        // if there are children, evaluate them
        if (children != null)
          {
            // end the start tag with &gt; and a newline
            s += "&gt;\n";
            newElem = newDoc.createTextNode(s) ;
            addResult(newDoc, current, newElem);

            Enumeration cs = children.elements();
            // Children are quoted one indent step deeper, and into current rather than a new
            // element, so the listing is a flat run of text nodes. The indent is restored
            // afterwards so following siblings line up with this tag.
            spaces.setValue("indents",
              "current", indent + indentIncr);
            while (cs.hasMoreElements())
              {
                Tag tag = (Tag)cs.nextElement();
                status &= tag.quote(spaces, newDoc, current);
              }

            // put out a final </tag> with indentation 
            s = indent + "&lt;/" + getTagName() + "&gt;\n";
            spaces.setValue("indents", "current", indent);
          }

          // if there are no children, end the tag with /&gt; and a newline
        else
          s += "/&gt;\n";
        newElem = newDoc.createTextNode(s) ;
        addResult(newDoc, current, newElem);

        return status;
      }

    public void
    setAttribute(String name, String value)
      {
        if (XTL.isTracing)
          XTL.trace(Trace.PARSER_DETAIL,
            "Element.setAttribute('" + name + "', '" + value + "')");

        // A null name is ignored and leaves no type or attribute behind.
        if (name == null)
          return;

        AttrType aType = AttrType.DIRECT;

        // A value containing a substitution is cached under the raw value, so identical values on
        // different attributes share one entry, and the type becomes SUBST_DIRECT.
        final Substitution sub = Substitution.makeSubstitution(value);

        if (sub != null)
          {
            substitutions.put(value, sub);
            aType = AttrType.makeSubst(aType);
          }

        // Setting the attribute again replaces its type, so a value without a substitution reverts
        // to DIRECT.
        attrTypes.put(name, aType) ;

        super.setAttribute(name, value);
      }

    /**
     * Get this named parameter's value, defaulting to dflt
     * if no param of this kind exists.
     */
    protected String
    getNamedParam(String paramName, Spaces spaces, String dflt)
      {
        return getNamedParam(paramName, spaces, dflt, null);
      }

    protected String
    getNamedParam(String paramName, Spaces spaces, String dflt,
      String defaultName)
      {
        String paramValue = getAttribute(paramName);

        AttrType attrType =
          (AttrType)attrTypes.get(paramName);

        // No recorded type means the attribute was never set through setAttribute. Without
        // defaultName, the caller's dflt is returned with no lookup.
        if (attrType == null)
          {
            if (defaultName == null)
              return dflt;
            else
              {
                // The element gains a DEFAULT attribute holding defaultName, so later calls and
                // copyAttrs resolve it the same way. For example, defaultName "color" with app-id
                // "shop" looks up "shop.color", falling back to dflt.
                attrType = AttrType.DEFAULT;

                attrTypes.put(paramName, attrType);

                paramValue = defaultName;

                // super.setAttribute is used so the stored name is not checked for substitutions
                // and the DEFAULT type is not overwritten with DIRECT.
                super.setAttribute(paramName, paramValue);
              }
          }

        final String effectiveValue =
          attrType.getValue(paramName, paramValue, dflt, spaces, this);

        if (XTL.isTracing)
          XTL.trace(Trace.NAME_DETAIL,
            "Element.getNamedParam(" + paramName + ", " +
             spaces + ", '" + dflt + "')" +
             " paramValue='" + paramValue + "',"  + 
             " effectiveValue='" + effectiveValue + "'" + 
             " computed via: " + attrType);

        return effectiveValue;
      }

    protected boolean
    paramIsDefaulted(String paramName)
      {
        // True both for a parameter that was never given and for one filled in from a defaultName.
        return (attrTypes.get(paramName) == AttrType.DEFAULT ||
                attrTypes.get(paramName) == null);
      }

    protected String
    getNamedString(String paramName, Spaces spaces, String dflt)
      {
        // Unlike getNamedParam, paramName itself is the key looked up in spaces; no attribute is
        // consulted.
        return XTL.getNamedString(paramName, spaces, dflt);
      }

    protected boolean
    doExcept(Spaces spaces, Document newDoc, org.w3c.dom.Element current)
      {
        boolean status = true;

        if (children != null)
          {
            Enumeration cs = children.elements();

            while (cs.hasMoreElements())
              {
                Tag tag = (Tag)cs.nextElement();

                status &= tag.eval(spaces, newDoc, current);
              }

            return true;
          }

        return true;
      }

    protected boolean
    doExcept(String exceptName, String exceptMsg, Spaces spaces, Document newDoc, org.w3c.dom.Element current)
      {
        /*
         * Print the execption message and tag that caused the execption.
         * Process this like a template if there is a matching template
         * inside of on-exception="name"
         * Otherwise as a last resort, output the exeption info
         */

        try
          {
            final String p = 
              (current != null ? current.getNodeName() : "null");

            // on-exception names a template to render in place of the default message.
            final String name = getNamedParam("on-exception", spaces, null);

            if (XTL.isTracing)
              XTL.trace(Trace.EVAL,
                "Exception in: " + getTagName() + "[" + p + "]" + " exception=" + exceptName +
                 ", on-exception=" + name);

            if (name != null)
              {
                /* Get the template with the right name */
                final Document template = XTL.getTemplate(name, spaces);

                if (template != null)
                  {
                    // The exception details are put in the local space before the template root is
                    // evaluated, so the template can read them as exception, exception-msg and
                    // exception-element.
                    spaces.setValue("local", "exception", exceptName);
                    spaces.setValue("local", "exception-msg", exceptMsg);
                    spaces.setValue("local", "exception-element", getTagName());

                    final Element templateRoot =
                      (Element)template.getDocumentElement();

                    // The template's output goes under the same current element the failing tag
                    // was writing to.
                    return templateRoot.eval(spaces, newDoc, current);
                  }
              }

            // Without a usable template, a text node with HTML bold markup around the exception
            // name and message is added instead.
            final org.w3c.dom.Text text = newDoc.createTextNode(getTagName() + " caught <b>" +
                exceptName + "</b> with message: <b>" + exceptMsg + "</b>");

            addResult(newDoc, current, text);

            return true;
          }
        catch (Exception ex)
          {
            // A failure while reporting is logged and still counts as success.
            XTL.log(ex, "");
            return true;
          }
      }

    protected boolean
    doFail(Spaces spaces, Document newDoc, org.w3c.dom.Element current)
      {
        // Reports failure without adding any output.
        return false;
      }

  };
