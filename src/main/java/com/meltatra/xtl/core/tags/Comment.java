/*
 * Builds an XML comment in the output from the text its children produce. The children are
 * evaluated into a scratch AttrValueElement, that text is read back as one string, and the comment
 * node is attached at the current element through addResult.
 */
package com.meltatra.xtl.core.tags;

import com.meltatra.xtl.Spaces;
import com.meltatra.xtl.Trace;
import com.meltatra.xtl.XTL;
import com.meltatra.xtl.dom.XTLElement;

import org.w3c.dom.Element;

/**
 * Implements XTL 'comment' element:
 * &lt;xtl:comment ...&gt; := &lt;xtl:element&gt;* &lt;/xtl:comment&gt;
 * <p>
 * 
 * Sets an XML comment in the output tree, built from the text output of the
 * children. The 'preserve' attribute (default 'yes') indicates whether
 * whitespace should be preserved within the text nodes; with 'no' all
 * whitespace is removed.
 * 
 * <pre><code>
 * &lt;xtl:comment&gt;This is a comment&lt;/xtl:comment&gt;
 * </code>
 * 
 * is rendered:
 * 
 * <pre><code>
 * &lt;!--This is a comment--&gt;
 * </code>
 * 
 */
public class Comment extends XTLElement {

    /**
     * Evaluate the children and add their text as a comment to the output.
     * 
     * @return the result of evaluating the children.
     */
    public boolean eval(Spaces spaces, com.meltatra.dom.Document newDoc,
            Element current) {
        try {
            String p = (current != null) ? current.getNodeName() : "null";
            // Only the exact value "yes" keeps whitespace; any other value strips every whitespace
            // character.
            String preserve = getNamedParam("preserve", spaces, "yes");
            if (XTL.isTracing)
                XTL.trace(Trace.EVAL, getTagName() + "[" + p + "]"
                        + " preserve=" + preserve);
            AttrValueElement newElem = new AttrValueElement();
            newElem.init(newDoc, "xtl:commentvalue");
            // Children write into the scratch element rather than into current, so their output
            // becomes comment text instead of output nodes.
            boolean status = stepChildren(spaces, newDoc, newElem);
            // When a child fails, no comment is added and the failure is passed on.
            if (status) {
                String value = newElem.getNodeValue(preserve.equals("yes"));
                org.w3c.dom.Comment result = newDoc.createComment(value);
                if (XTL.isTracing)
                    XTL.trace(Trace.EVAL_DETAIL, getTagName() + "[" + p + "]"
                            + " result=" + result);
                addResult(newDoc, current, result);
            }
            return status;
        } catch (Exception ex) {
            // Exceptions here are logged and fail the tag.
            XTL.log(ex, getTagName());
            return false;
        }
    }
}
