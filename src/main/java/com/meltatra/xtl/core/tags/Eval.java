/*
 * Evaluates a nested template and writes its output into the page being built, at this element's
 * position. The template name comes from the "name" parameter, or from "template" when "name" is
 * absent. When the name is empty, the "default" parameter is used instead. A default of "none"
 * produces no output, and a missing default writes an error heading. XTL.getTemplate fetches the
 * template, and its root element is evaluated with the same spaces, document and parent. The local
 * "current-template" value is saved before and written back after, so nested evaluations leave it
 * unchanged for the caller. Parse errors and missing templates become visible text in the output.
 */
package com.meltatra.xtl.core.tags;

import com.meltatra.dom.Document;
import com.meltatra.xtl.Spaces;
import com.meltatra.xtl.Trace;
import com.meltatra.xtl.XTL;
import com.meltatra.xtl.dom.XTLElement;

import org.w3c.dom.Element;
import org.w3c.dom.Text;

/**
 * The <code>Eval</code> class implements the element found
 * within a page to cause the evaluation of a nested (sub-template).
 *
 * <P>The evaluation is done with the environment defined
 * by the current setting of the page. This includes all
 * spaces and all properties.
 */

public class Eval extends XTLElement {

    /**
     * This method is called to eval the <code>XTLElement</code> in the 
     * context of a set of spaces.
     * @param spaces the spaces which define the enironment
     * for this evaluation
     * @param newDoc the new document being created
     * @param current the parent of the element being added (recursively).
     * If <code> current</code> is null, then the element being created
     * is a top level node.
     *
     * @return a boolean indicating the status of the eval. If true, then
     * the step condition is considered to have succceded, otherwise false.
     */

    public boolean
    eval(Spaces spaces, Document newDoc, Element current) {
        // Parent node name, used only to label trace and log messages; "null" marks a top-level
        // element.
        String p = (current != null) ? current.getNodeName() : "null";
        try {
            String tname = getNamedParam("name", spaces, null);
            // An empty "name" is not null, so "template" is skipped and the empty name goes on to
            // the default handling below.
            if (tname == null) {
		tname = getNamedParam("template", spaces, null);
            }
            String tdef = getNamedParam("default", spaces, null);

            if (XTL.isTracing)
                XTL.trace(Trace.EVAL, getTagName() + "[" + p + "] name=" + tname
                    + ", default=" + tdef);

            if (tname == null || tname.length() == 0) {
                if (tname == null || tname.length() == 0) {
                    // With neither a name nor a default, an error heading is written into the
                    // output and the element reports failure.
                    if (tdef == null) {
                        Text text = newDoc.createTextNode("<h4>Template: <em>EVAL NULL TEMPLATE WITH NO DEFAULT</em></h4>");
                        addResult(newDoc, current, text);

                        return false;
                    }
                    // "none" is a sentinel for a deliberately empty evaluation: nothing is written
                    // and the result is false.
                    if (tdef.equals("none")) {
                        // empty template

                        return false;
                    }
                    else {
                        tname = tdef;
                    }
                }
            }

            // The cut is at the last ".xtl", so "page.xtl" becomes "page" and "a.xtl.xtl" becomes
            // "a.xtl".
            String filename = tname;
            int idx = filename.lastIndexOf(".xtl");
            if (idx != -1) {
                filename = filename.substring(0, idx);
            }


            // Starts as true, so a template that is not found or fails to parse still reports
            // success to the caller.
            boolean current_children = true;

            Document template = null;
            // save the current local value for current-template
            // so that on return from template eval, at any level
            // of recursion, the property is properly restored.
            String previousCurrTmpl = spaces.getStringValue("local", "current-template");
            // Only parse and not-found exceptions are handled here. Any other exception reaches
            // the outer handler, which logs it and returns true without the restore below.
            try {
                template = XTL.getTemplate(tname,spaces);
                if (template != null) {
                    // The root is cast to the XTL element type so that it can evaluate itself into
                    // the same output position as this element.
                    com.meltatra.xtl.dom.Element templateRoot = (com.meltatra.xtl.dom.Element) template.getDocumentElement();

                    if (XTL.isTracing)
                        XTL.trace(Trace.EVAL_DETAIL, "Eval.eval TMPL ENTER: " + tname + " >>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>");
                    current_children = templateRoot.eval(spaces, newDoc, current);
                }
                else {
                    // A null template is reported inline in the output rather than thrown.
                    Text text = newDoc.createTextNode("<h4>Template: <em>" + tname + "</em> not found!</h4>");
                    addResult(newDoc, current, text);
                }
            }
            catch (org.xml.sax.SAXParseException sex) {
                // The parser's message, line and column are placed in a pre block so the template
                // author can locate the error.
                Text text = newDoc.createTextNode("<h4>Parse error in template: <em>" + tname + "</em></h4>" +
                    "<pre>" + sex.getMessage() + "\n    on line: " + sex.getLineNumber() + " at character: " + sex.getColumnNumber() + "</pre>");
                addResult(newDoc, current, text);
            }
            catch (java.io.FileNotFoundException fex) {
                // The exception message stands in for the template name in this heading.
                Text text = newDoc.createTextNode("<h4>Template: <em>" + fex.getMessage() + "</em> not found!</h4>");
                addResult(newDoc, current, text);
            }
            if (XTL.isTracing)
                XTL.trace(Trace.EVAL_DETAIL, "Eval.eval TMPL EXIT: " + tname + " <<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<");

            // On return, restore the previous current-template
            spaces.setValue("local", "current-template", previousCurrTmpl);

            // The result is the template root's result, or true when no template was evaluated.
            return current_children;
        }
        catch (Exception ex) {
            XTL.log(ex, getTagName() + "[" + p + "]");
        }
        return true;
    }

}
