/*
 * Matches a Perl5 regular expression against a string and copies its capture groups into a space.
 * The string is the value parameter or, when that is absent, the text produced by evaluating the
 * tag's children. On a match, each name in the |-separated names list receives the group at the
 * same position in space id, and the tag returns true. No match or no string returns false, and a
 * missing or malformed pattern is handed to doExcept.
 */
package com.meltatra.xtl.core.tags;

import com.meltatra.dom.Document;
import com.meltatra.xtl.Spaces;
import com.meltatra.xtl.Trace;
import com.meltatra.xtl.XTL;
import com.meltatra.xtl.dom.XTLElement;

import org.apache.oro.text.regex.MalformedPatternException;
import org.apache.oro.text.regex.MatchResult;
import org.apache.oro.text.regex.Pattern;
import org.apache.oro.text.regex.PatternCompiler;
import org.apache.oro.text.regex.PatternMatcher;
import org.apache.oro.text.regex.PatternMatcherInput;
import org.apache.oro.text.regex.Perl5Compiler;
import org.apache.oro.text.regex.Perl5Matcher;
import org.w3c.dom.Element;

public class RegExp extends XTLElement {

    public boolean eval(Spaces spaces, Document newDoc, Element current) {
        String curName = current != null ? current.getNodeName() : "null";
        try {
            String id = getNamedParam("id", spaces, null);
            String namesStr = getNamedParam("names", spaces, null);
            // Only the exact string yes makes getNodeValue receive true, and preserve defaults to
            // yes here.
            String preserve = getNamedParam("preserve", spaces, "yes");
            String regexp = getNamedParam("regexp", spaces, null);
            String data = getNamedParam("value", spaces, null);

            if (XTL.isTracing) {
                XTL.trace(Trace.EVAL, (getTagName() + "[" + curName + "] id=" + id + ", names='" + namesStr
                        + "', preserve='" + preserve + "', regexp='" + regexp + "'"));
            }

            if (regexp == null) {
                return doExcept("missingAttribute", "regexp is a required attribute", spaces, newDoc, current);
            }

            if (data == null) {
                // The children are evaluated into a new element that is not appended to current
                // here. If that evaluation fails, data stays null and the tag returns false below.
                AttrValueElement n = new AttrValueElement();
                n.init(newDoc, "xtl:regexpvalue");
                boolean status = stepChildren(spaces, newDoc, n);
                if (status) {
                    data = n.getNodeValue(preserve.equals("yes"));
                }
            }

            if (XTL.isTracing) {
                XTL.trace(Trace.EVAL, (getTagName() + "[" + curName + "] string data = '" + data + "'"));
            }

            if (data == null) {
                return false;
            }

            String[] names = null;

            if (namesStr != null) {
                // For example, names a|b gives two names, bound to groups 1 and 2.
                names = XTL.split(namesStr, '|');
            }

            PatternCompiler compiler = new Perl5Compiler();
            PatternMatcher matcher = new Perl5Matcher();

            Pattern pattern = null;

            try {
                pattern = compiler.compile(regexp);
            } catch (MalformedPatternException me) {
                XTL.log(me, (getTagName() + "[" + curName + "]"));
                return doExcept("malformedPattern", me.getMessage(), spaces, newDoc, current);
            }

            PatternMatcherInput input = new PatternMatcherInput(data);

            // contains succeeds when the pattern matches anywhere in data, not only over the whole
            // string.
            if (matcher.contains(input, pattern)) {
                if (names != null) {
                    MatchResult result = matcher.getMatch();

                    int n = result.groups();
                    // group 0 is the whole match, so at most one group per name follows it
                    if (n - 1 > names.length) {
                        // Example: pattern (\d+)-(\d+) has groups() of 3; with names a only, n
                        // drops to 2, so just group 1 is stored as a. With more names than groups,
                        // the extra names are left untouched.
                        n = names.length + 1;
                    }
                    if (XTL.isTracing) {
                        XTL.trace(Trace.EVAL, (getTagName() + "[" + curName + "] groups = " + n
                                + ", num names = " + names.length + ", group(0) = '" + result.group(0) + "'"));
                    }
                    for (int i = 1; i < n; i++) {
                        String nm = names[i - 1];
                        String val = result.group(i);
                        if (XTL.isTracing) {
                            XTL.trace(Trace.EVAL, (getTagName() + "[" + curName + "] nm = '" + nm + "', val = '"
                                    + val + "'"));
                        }
                        // A group that took no part in the match yields null, and that null is
                        // stored as is.
                        spaces.setValue(id, nm, val);
                    }
                }
                return true;
            } else {
                return false;
            }
        } catch (Exception e) {
            // Other exceptions are logged and, unlike a failed match, yield true.
            XTL.log(e, (getTagName() + "[" + curName + "]"));
        }
        return true;
    }
}
