/*
 * Builds a new space holding the keys of another space's entries in sorted order. Each entry of
 * the source space, picked by level and id, becomes a row: slot 0 holds its key field and the
 * later slots hold the sort-on field values. place inserts the rows one at a time into a growing
 * sorted list, comparing with a locale-aware Collator and per-field ascending or descending flags.
 * The keys are then gathered into a StringSpace added under to-level and to-id. eval sets sortOns,
 * orders, theKey and the collator before prepareElems and doSort use them.
 */
package com.meltatra.xtl.core.tags;

import com.meltatra.dom.Document;
import com.meltatra.xtl.Listing;
import com.meltatra.xtl.Space;
import com.meltatra.xtl.Spaces;
import com.meltatra.xtl.Trace;
import com.meltatra.xtl.XTL;
import com.meltatra.xtl.core.spaces.StringSpace;
import com.meltatra.xtl.dom.XTLElement;

import java.text.Collator;
import java.text.RuleBasedCollator;
import java.util.Enumeration;
import java.util.Locale;
import java.util.Properties;
import java.util.Vector;

import org.w3c.dom.Element;

public class Sort extends XTLElement {
    /**
     * Field names to sort on, parsed from sort-on. Because parseSortOns returns early once this is
     * set, later evaluations of the same element reuse the first list.
     */
    protected Vector sortOns = null;

    /**
     * One flag per sort-on field, true for ascending; index k belongs to row slot k + 1.
     */
    protected boolean[] orders = null;

    /**
     * Name of the field whose value becomes slot 0 of each row and ends up in the result space;
     * eval defaults it to value.
     */
    protected String theKey = null;

    protected transient Collator collator = null;

    /**
     * Collation rule strings keyed by lang or lang_place, loaded from collation.properties on the
     * system class path. The field is null when loading fails, and that disables rule-based
     * collators.
     */
    static Properties rules = new Properties();

    static {
        try {
            rules.load(ClassLoader.getSystemResourceAsStream("collation.properties"));
        } catch (Exception e) {
            if (XTL.isTracing) {
                XTL.trace(Trace.GENERIC, e);
            }
            rules = null;
        }
    }

    protected Collator getCollator() {
        if (collator == null) {
            collator = Collator.getInstance(Locale.getDefault());
        }
        return collator;
    }

    /**
     * With no lang, the default locale's collator is used. Otherwise a rule string for lang, or
     * for lang_place when place is given (for example de_CH), is tried first. A rule that fails to
     * compile is logged and falls through to Collator.getInstance for the locale, where an empty
     * lang means the default locale.
     */
    protected void setCollator(String lang, String place) {
        String ll = lang;
        if (lang == null) {
            collator = Collator.getInstance(Locale.getDefault());
            return;
        }
        if (place != null) {
            ll = lang + "_" + place;
        }
        String rules2 = rules != null ? rules.getProperty(ll) : null;
        if (rules2 != null) {
            try {
                collator = new RuleBasedCollator(rules2);
                return;
            } catch (Exception rbce) {
                XTL.log(rbce, "Bad collator rule");
            }
        }

        Locale l = (lang.length() > 0) ? new Locale(lang, place != null ? place : "") : Locale.getDefault();

        collator = Collator.getInstance(l);
    }

    protected void setStrength(String strength) {
        if (strength == null || collator == null) {
            return;
        }
        if (strength.equalsIgnoreCase("PRIMARY")) {
            collator.setStrength(Collator.PRIMARY);
        } else if (strength.equalsIgnoreCase("SECONDARY")) {
            collator.setStrength(Collator.SECONDARY);
        } else if (strength.equalsIgnoreCase("TERTIARY")) {
            collator.setStrength(Collator.TERTIARY);
        } else if (strength.equalsIgnoreCase("IDENTICAL")) {
            collator.setStrength(Collator.IDENTICAL);
        }
    }

    /**
     * eval passes FULL when no decomposition is given, and unknown names leave the collator
     * unchanged.
     */
    protected void setDecomposition(String composition) {
        if (composition == null || collator == null) {
            return;
        }
        if (composition.equalsIgnoreCase("NO")) {
            collator.setDecomposition(Collator.NO_DECOMPOSITION);
        } else if (composition.equalsIgnoreCase("CANONICAL")) {
            collator.setDecomposition(Collator.CANONICAL_DECOMPOSITION);
        } else if (composition.equalsIgnoreCase("FULL")) {
            collator.setDecomposition(Collator.FULL_DECOMPOSITION);
        }
    }

    /**
     * Splits on commas, skipping empty pieces and keeping whitespace: a,,b gives a and b, and a
     * trailing comma adds nothing. After each piece init_comma sits on the comma, which the next
     * pass steps over.
     */
    protected void parseSortOns(String sortOns_str) {
        if (sortOns != null)
            return;
        try {
            sortOns = new Vector();
            int init_comma = 0;
            int next_comma = 0;
            int len = sortOns_str.length();
            while (init_comma < len && (next_comma = sortOns_str.indexOf(',', init_comma)) >= 0) {
                if (next_comma == init_comma) {
                    init_comma++;
                    continue;
                }
                String t = sortOns_str.substring(init_comma, next_comma);
                sortOns.addElement(t);
                init_comma = next_comma;
            }
            if (init_comma < sortOns_str.length()) {
                String t = sortOns_str.substring(init_comma);
                sortOns.addElement(t);
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Tokens follow the same comma rules, and only the exact word ascending means ascending; any
     * other token means descending. Null or empty orders makes every field ascending. A shorter
     * list leaves the remaining flags false, which means descending. A token past the last field
     * throws inside the try, which ends parsing and keeps the flags set so far.
     */
    protected void parseOrders(String orders_str) {
        orders = new boolean[sortOns.size()];
        if (orders_str == null || orders_str.length() == 0) {
            for (int j = 0; j < orders.length; j++)
                orders[j] = true;
            return;
        }
        int orders_index = 0;
        try {
            int init_comma = 0;
            int next_comma = 0;
            int len = orders_str.length();
            while (init_comma < len && (next_comma = orders_str.indexOf(',', init_comma)) >= 0) {
                if (next_comma == init_comma) {
                    init_comma++;
                    continue;
                }
                String t = orders_str.substring(init_comma, next_comma);
                if (t.equals("ascending"))
                    orders[orders_index] = true;
                else
                    orders[orders_index] = false;
                init_comma = next_comma;
                orders_index++;
            }
            if (init_comma < orders_str.length()) {
                String t = orders_str.substring(init_comma);
                if (t.equals("ascending"))
                    orders[orders_index] = true;
                else
                    orders[orders_index] = false;
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Inserts row elem into the already sorted result, looking only at rows from init on and
     * comparing on slot i. val_i_1 is elem's value in the previous slot, null for slot 1; on
     * reaching a row that differs from elem in an earlier slot, elem goes before it, so slot i only
     * breaks ties among rows equal on slots 1 to i-1. Example with one ascending field: adding [k2,a] to [[k1,b]] gives comp < 0 at j=0,
     * so k2 goes first.
     */
    protected void place(String[] elem, Vector result, int init, int i, String val_i_1) {
        String val = elem[i];
        int j;

        // A null sort value goes to the front of the current range.
        if (val == null) {
            result.insertElementAt(elem, init);
            return;
        }

        for (j = init; j < result.size(); j++) {
            String[] result_elem = (String[]) result.elementAt(j);
            if (val_i_1 != null) {
                // The range ends at the first row that differs from elem in any earlier slot, not
                // only in the previous one.
                for (int k = 1; k < i; k++) {
                    if (!elem[k].equals(result_elem[k])) {
                        result.insertElementAt(elem, j);
                        return;
                    }
                }
            }

            String val2 = result_elem[i];
            // A null value already in the list counts as smaller than val, so val passes it when
            // ascending and goes before it when descending.
            int comp = (val2 == null) ? 1 : getCollator().compare(val, val2);
            if (((comp < 0) && (orders[i - 1])) || ((comp > 0) && (!orders[i - 1]))) {
                result.insertElementAt(elem, j);
                return;
            } else if (comp == 0) {
                // When the last field is equal, elem goes before the equal row, so among fully
                // equal rows a later one lands first. Otherwise the tie is broken on the next
                // slot, starting the search at j.
                if ((i + 1) >= elem.length) {
                    result.insertElementAt(elem, j);
                    return;
                }
                place(elem, result, j, i + 1, val);
                return;
            }
        }
        result.addElement(elem);
    }

    /**
     * Each row is placed starting at slot 1 with no previous value. Slot 0, the key, is never
     * compared and is the only part kept in the result.
     */
    protected Space doSort(Vector elems) {
        Vector sorted = new Vector();

        for (Enumeration e = elems.elements(); e.hasMoreElements();) {
            place((String[]) e.nextElement(), sorted, 0, 1, null);
        }

        String[] res = new String[sorted.size()];

        for (int i = 0; i < sorted.size(); i++) {
            res[i] = ((String[]) sorted.elementAt(i))[0];
        }

        return new StringSpace(res);
    }

    protected Vector prepareElems(Space sp, Spaces spaces) {
        Listing listing = sp.getListing(null, null);

        Vector elems = new Vector();

        while (listing.next()) {
            String[] elemToBeSorted = new String[1 + sortOns.size()];
            // Slot 0 is read with a null default; a sort-on field read below that comes back null
            // is put at the front of its range by place.
            elemToBeSorted[0] = listing.getStringValue(theKey, null, spaces);

            for (int i = 0; i < sortOns.size(); i++) {
                String sOn = (String) sortOns.elementAt(i);
                String val = listing.getStringValue(sOn, null, spaces);
                elemToBeSorted[i + 1] = val;
            }
            elems.addElement(elemToBeSorted);
        }
        return elems;
    }

    public boolean eval(Spaces spaces, Document newDoc, Element current) {
        String curName = current != null ? current.getNodeName() : "null";

        try {
            String spId = getNamedParam("level", spaces, null);
            String spName = getNamedParam("id", spaces, null);
            String sort_on = getNamedParam("sort-on", spaces, null);

            // Without sort-on nothing is sorted or added, and the tag returns true as it does for
            // every other outcome here.
            if (sort_on == null || sort_on.length() == 0) {
                return true;
            }

            parseSortOns(sort_on);

            theKey = getNamedParam("key", spaces, "value");

            String orders_str = getNamedParam("orders", spaces, null);
            parseOrders(orders_str);

            String lang = getNamedParam("lang", spaces, null);
            String place = getNamedParam("place", spaces, null);

            setCollator(lang, place);

            String strength = getNamedParam("strength", spaces, null);
            setStrength(strength);
            String decom = getNamedParam("decomposition", spaces, "FULL");
            setDecomposition(decom);

            String newSpId = getNamedParam("to-level", spaces, null);
            String newSpName = getNamedParam("to-id", spaces, null);

            if (XTL.isTracing) {
                XTL.trace(Trace.EVAL, (getTagName() + "[" + curName + "] <" + spId + ">" + spName
                        + " sorted on '" + sort_on + "' with orders '" + orders_str + "' into '" + theKey + "' on <"
                        + newSpId + ">" + newSpName + " using Locale[" + lang + ", " + place + ": " + strength + ", "
                        + decom + "]"));
            }

            // A missing source space ends the tag without adding anything.
            Space spA = spaces.getSpace(spId, spName);

            if (spA == null) {
                return true;
            }

            Vector elems = prepareElems(spA, spaces);

            Space spB = doSort(elems);

            if (spB == null) {
                return true;
            }
            spaces.addSpace(newSpId, newSpName, spB);
            return true;
        } catch (Exception e) {
            XTL.log(e, (getTagName() + "[" + curName + "]"));
        }
        return true;
    }

}
