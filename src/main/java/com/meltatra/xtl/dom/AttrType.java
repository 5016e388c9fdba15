/*
 * Strategies that turn a raw attribute string into its effective value at evaluation time, held as
 * shared singletons that Element selects per attribute. Direct returns the literal, Indirect looks
 * it up in spaces, and Default looks up an app-qualified name. New mints a fresh id, and Subst
 * evaluates an embedded substitution first and then hands the result to one of the others.
 */
package com.meltatra.xtl.dom;

import com.meltatra.xtl.Spaces;
import com.meltatra.xtl.Trace;
import com.meltatra.xtl.XTL;

import java.io.Serializable;

class AttrType implements Serializable
  {
    /**
     * The variants are inner classes, so creating them needs this enclosing instance.
     */
    private static final AttrType outer = new AttrType();

    public static final AttrType
    DEFAULT           = outer.new Default();

    public static final AttrType
    DIRECT            = outer.new Direct();

    public static final AttrType
    INDIRECT          = outer.new Indirect();

    public static final AttrType
    NEW               = outer.new New();

    public static final AttrType
    SUBST_DIRECT      = outer.new Subst(outer.new Direct());

    public static final AttrType
    SUBST_INDIRECT      = outer.new Subst(outer.new Indirect());

    public static final AttrType
    SUBST_NEW      = outer.new Subst(outer.new New());

    static AttrType makeSubst(AttrType type)
      {
        // Identity comparison against the singletons; DEFAULT and already-substituted types give
        // null.
        if (type == DIRECT)
          return SUBST_DIRECT;

        if (type == INDIRECT)
          return SUBST_INDIRECT;

        if (type == NEW)
          return SUBST_NEW;

        return null;
      }

    String
    getValue(String name, String value, String dflt, Spaces spaces, Element elem)
      {
        /* Should never get here, really */
        return dflt;
      }

    class Direct extends AttrType
      {
        String
        getValue(String name, String value, String dflt, Spaces spaces, Element elem)
          {
            // A null value yields dflt; anything else yields the literal string.
            if (value == null)
              return dflt;
            else
              return value;
          }

      };

    class Indirect extends AttrType
      {
        String
        getValue(String name, String value, String dflt, Spaces spaces, Element elem)
          {
            /* Must look up the value of "value" in namespace spaces */
            return XTL.getNamedString(value, spaces, dflt);
          }

      };

    class Default extends AttrType
      {
        String
        getValue(String name, String value, String dflt, Spaces spaces, Element elem)
          {
            // With app-id "shop" in the local space and value "color", the lookup key is
            // "shop.color"; without an app-id the prefix is "global-default".
            final String appId =
              spaces.getStringValue("local", "app-id", "global-default");

            return XTL.getNamedString(appId + "." + value, spaces, dflt);
          }

      };

    class New extends AttrType
      {
        String
        getValue(String name, String namespace, String dflt, Spaces spaces, Element elem)
          {
            // The raw attribute serves as the namespace for a new id, which is also stored as
            // local "new-<namespace>" so later tags can refer to it.
            final String newId = XTL.genId(namespace);

            spaces.setValue("local", "new-" + namespace, newId);

            return newId;
          }

      };

    class Subst extends AttrType
      {
        AttrType attrType;

        Subst(AttrType attrType)
          {
            this.attrType = attrType;
          }

        String
        getValue(String name, String value, String dflt, Spaces spaces, Element elem)
          {
            String effectiveValue = value;

            if (value != null)
              {
                // Substitutions are cached by raw value in the owning element's table when the
                // attribute is set; a value with no entry passes through unchanged.
                final Substitution sub = (Substitution)elem.substitutions.get(value);

                if (sub != null)
                  {
                    effectiveValue = sub.eval(spaces);

                    if (XTL.isTracing)
                      XTL.trace(Trace.EVAL_DETAIL,
                        "Substitution:  " + value + "  ==>  " + effectiveValue);
                  }
              }

            return attrType.getValue(name, effectiveValue, dflt, spaces, elem);
          }

      };

  };
