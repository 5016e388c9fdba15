/*
 * Implements a DOM node whose children sit in a lazily created Vector and whose parent link is set
 * by the insert, replace, append and remove methods. Sibling lookups go through the parent's child
 * list, and NodeList reads that same list live. The mutators throw a DOMException for a read-only
 * node or a child from another owner document. traverse walks the subtree depth first, calling pre
 * and post on a Traversal. inherit walks the ancestor chain upward, handing each ancestor to an
 * Inheritor.
 */
package com.meltatra.dom;

import com.meltatra.properties.Properties;

import java.io.Serializable;
import java.util.Enumeration;
import java.util.Vector;

public class Node implements org.w3c.dom.Node, Tree, Cloneable, Serializable {

    protected
    String nodeName=null;

    protected
    String value=null;

    /**
     * When true, setNodeValue and every child mutator throw. Nothing in this class sets it, so it
     * stays false unless a subclass assigns it.
     */
    protected
    boolean readonly=false;

    /**
     * Returned by getNodeType; stays 0 unless a subclass assigns it.
     */
    protected
    short type=0;

    protected
    Node parent=null;

    /**
     * Null until the first insertBefore or appendChild. Readers treat null as no children, mostly
     * by catching the resulting exception.
     */
    protected
    Vector children=null;

    /**
     * Compared by identity with a new child's owner document; two nodes with null owners count as
     * matching.
     */
    protected
    Document owner=null;

    // for sub classes; sub classes must call init
    public
    Node() {}

    /**
     * Leaves owner null, so only children with a null owner can be added.
     */
    public
    Node(String name) {
        nodeName=name;
    }

    public
    Node(Document owner) {
        init(owner);
    }

    public
    void init(Document owner) {
        this.owner=owner;
    }

    // wrapper - caller should NOT call init()
    public
    Node(Document owner, String name) {
        init(owner, name);
    }

    public
    void init(Document owner, String name) {
        this.owner=owner;
        nodeName=name;
    }

    public
    String getNodeName() {
        return nodeName;
    }

    public
    String getNodeValue()
        throws DOMException {
        return value;
    }

    public
    void setNodeValue(String value)
        throws DOMException {
        if(readonly)
            throw new DOMException((short) 7,
                                   Properties.getProperty("com.meltatra.xtl.dom.Messages",
                                                          "err7", null));
        this.value=value;
    }

    public
    short getNodeType() {
        return type;
    }

    public
    org.w3c.dom.Node getParentNode() {
        return parent;
    }

    public
    void setParentNode(Node parent) {
        this.parent=parent;
    }

    /**
     * Used by NodeList.getLength; gives 0 when the child Vector was never created.
     */
    int numChildren() {
        return (children == null) ? 0 : children.size();
    }

    // simplifies NodeList implementation
    public
    org.w3c.dom.Node item(int i) {
        try {
            return (org.w3c.dom.Node) children.elementAt(i);
        } catch(Exception ex) {
            return null;
        }
    }

    /**
     * Returns a new view over this node on each call, not a snapshot.
     */
    public
    org.w3c.dom.NodeList getChildNodes() {
        return new NodeList(this);
    }

    public
    org.w3c.dom.Node getFirstChild() {
        try {
            return (org.w3c.dom.Node) children.firstElement();
        } catch(Exception ex) {
            return null;
        }
    }

    public
    org.w3c.dom.Node getLastChild() {
        try {
            return (org.w3c.dom.Node) children.lastElement();
        } catch(Exception ex) {
            return null;
        }
    }

    /**
     * Gives -1 both when the node is absent and when children is null, since the exception is
     * caught.
     */
    int indexOf(Node node) {
        try {
            return children.indexOf(node);
        } catch(Exception ex) {
            return -1;
        }
    }

    /**
     * Example: parent children [a, b, c]; for b, indexOf gives 1 and item(0) returns a. For a,
     * item(-1) fails and null comes back, as it also does when there is no parent.
     */
    public
    org.w3c.dom.Node getPreviousSibling() {
        try {
            return parent.item(parent.indexOf(this) - 1);
        } catch(Exception ex) {
            return null;
        }
    }

    /**
     * For the last child, item(size) fails and null is returned.
     */
    public
    org.w3c.dom.Node getNextSibling() {
        try {
            return parent.item(parent.indexOf(this) + 1);
        } catch(Exception ex) {
            return null;
        }
    }

    /**
     * Plain nodes carry no attributes.
     */
    public
    org.w3c.dom.NamedNodeMap getAttributes() {
        return null;
    }

    public
    org.w3c.dom.Document getOwnerDocument() {
        return owner;
    }

    public
    void setOwnerDocument(Document owner) {
        this.owner=owner;
    }

    /**
     * A null newChild is ignored and null is returned. The checks run read-only first, then owner
     * document, then reference lookup. Example: children [a, c], insertBefore(b, c) finds c at 1
     * and gives [a, b, c].
     */
    public
    org.w3c.dom.Node insertBefore(org.w3c.dom.Node newChild, org.w3c.dom.Node refChild)
        throws DOMException {
        if(newChild == null)
            return null;
        
        if(readonly)
            throw new DOMException((short) 7,
                                   Properties.getProperty("com.meltatra.xtl.dom.Messages",
                                                          "err7", null));

        if(owner != newChild.getOwnerDocument())
            throw new DOMException((short) 4,
                                   Properties.getProperty("com.meltatra.xtl.dom.Messages",
                                                          "err4", null));

        if(children == null)
            children=new Vector();

        // no reference child: append at the end
        if(refChild == null) {
            detach((Node) newChild);
            children.addElement(newChild);
            ((Node) newChild).setParentNode(this);
            return newChild;
        }

        int inx=children.indexOf(refChild);
        if(inx == -1)
            throw new DOMException((short) 8,
                                   Properties.getProperty("com.meltatra.xtl.dom.Messages",
                                                          "err8", null));
        if(newChild == refChild)
            return newChild;

        detach((Node) newChild);
        children.insertElementAt(newChild, children.indexOf(refChild));
        ((Node) newChild).setParentNode(this);

        return newChild;
    }

    /**
     * oldChild must be a child before anything changes. Taking newChild out of its old place keeps
     * it from appearing twice; the index of oldChild is taken after that. Example: [a, b, c],
     * replaceChild(a, c): removing a gives [b, c], c sits at 1, the result is [b, a] and c's parent
     * is cleared.
     */
    public
    org.w3c.dom.Node replaceChild(org.w3c.dom.Node newChild, org.w3c.dom.Node oldChild)
        throws DOMException {
        if(newChild == null)
            return newChild;

        if(readonly)
            throw new DOMException((short) 7,
                                   Properties.getProperty("com.meltatra.xtl.dom.Messages",
                                                          "err7", null));

        if(owner != newChild.getOwnerDocument())
            throw new DOMException((short) 4,
                                   Properties.getProperty("com.meltatra.xtl.dom.Messages",
                                                          "err4", null));

        if(children == null || oldChild == null)
            throw new DOMException((short) 8,
                                   Properties.getProperty("com.meltatra.xtl.dom.Messages",
                                                          "err8", null));

        int inx=children.indexOf(oldChild);
        if(inx == -1)
            throw new DOMException((short) 8,
                                   Properties.getProperty("com.meltatra.xtl.dom.Messages",
                                                          "err8", null));
        if(newChild == oldChild)
            return oldChild;

        detach((Node) newChild);
        children.setElementAt(newChild, children.indexOf(oldChild));
        ((Node) newChild).setParentNode(this);

        if(oldChild != null)
            ((Node) oldChild).setParentNode(null);

        return oldChild;
    }

    /**
     * Vector.removeElement returns false when oldChild is absent; that case throws the same
     * exception as a null argument or an empty child list.
     */
    public
    org.w3c.dom.Node removeChild(org.w3c.dom.Node oldChild)
        throws DOMException {
        if(readonly)
            throw new DOMException((short) 7,
                                   Properties.getProperty("com.meltatra.xtl.dom.Messages",
                                                          "err7", null));

        if(children == null || oldChild == null || !children.removeElement(oldChild))
            throw new DOMException((short) 8,
                                   Properties.getProperty("com.meltatra.xtl.dom.Messages",
                                                          "err8", null));

        if(oldChild != null)
            ((Node) oldChild).setParentNode(null);

        return oldChild;
    }

    /**
     * Same null, read-only and owner checks as insertBefore with a null reference child, followed
     * by moving the node to the end.
     */
    public
    org.w3c.dom.Node appendChild(org.w3c.dom.Node newChild)
        throws DOMException {

        if(newChild == null)
            return newChild;
        
        if(readonly)
            throw new DOMException((short) 7,
                                   Properties.getProperty("com.meltatra.xtl.dom.Messages",
                                                          "err7", null));

        if(owner != newChild.getOwnerDocument()) {
            throw new DOMException((short) 4,
                                   Properties.getProperty("com.meltatra.xtl.dom.Messages",
                                                          "err4", null));
        }


        if(children == null)
            children=new Vector();

        detach((Node) newChild);
        children.addElement(newChild);
        ((Node) newChild).setParentNode(this);

        return newChild;
    }

    // takes a node out of its parent's child list, so that it stands in one place only
    static
    void detach(Node node) {
        if(node.parent != null && node.parent.children != null)
            node.parent.children.removeElement(node);
    }

    public
    boolean hasChildNodes() {
        if(children != null && children.size() > 0)
            return true;
        return false;
    }

    /**
     * The copy keeps the owner but has no parent; without deep it has no children. With deep, each
     * child is cloned recursively into a fresh Vector, with the copy as its parent. A failed clone
     * yields null.
     */
    public
    org.w3c.dom.Node cloneNode(boolean deep) {
        Node newNode=null;

        try {
            newNode=(Node) this.clone();
        } catch(Exception ex) {
            return null;
        }
        newNode.parent=null;
        newNode.children=null;

        if(deep) {
            Vector newChildren=new Vector();
            if(children != null) {
                for(int i=0; i < children.size(); i++) {
                    Node child=(Node) ((Node) children.elementAt(i)).cloneNode(deep);
                    child.parent=newNode;
                    newChildren.addElement(child);
                }
            }
            newNode.children=newChildren;
            return newNode;
        }

        return newNode;
    }

    /**
     * Depth first: pre on this node, then each child's traverse in list order, then post. A null
     * traversal does nothing.
     */
    public
    void traverse(Traversal traversal) {
        if(traversal == null)
            return;
        
        traversal.pre(this);

        if(children != null) {
            Enumeration e=children.elements();
            while(e.hasMoreElements()) {
                ((Tree) e.nextElement()).traverse(traversal);
            }
        }

        traversal.post(this);
    }

    /**
     * Recursion runs from the nearest ancestor up to the root. Example: root, a, b; b.inherit
     * calls inherit(a, b) and then inherit(root, b).
     */
    protected
    void inheritStep(Inheritor inheritor, Node base) {
        // let each ancestor pass its attributes down to base
        inheritor.inherit(this, base);

        if(parent != null)
            parent.inheritStep(inheritor, base);
    }

    /**
     * A node without a parent has no ancestors, so the Inheritor is never called for a root.
     */
    public
    void inherit(Inheritor inheritor) {
        if(parent != null)
            parent.inheritStep(inheritor, this);
    }


    /* DOM Level 2 and 3 methods, which nothing here calls */
    public void normalize() {}
    public boolean isSupported(String feature, String version) { return false; }
    public String getNamespaceURI() { return null; }
    public String getPrefix() { return null; }
    public void setPrefix(String prefix) throws org.w3c.dom.DOMException {}
    public String getLocalName() { return null; }
    public boolean hasAttributes() { return false; }
    public String getBaseURI() { return null; }
    public short compareDocumentPosition(org.w3c.dom.Node other) throws org.w3c.dom.DOMException { return 0; }
    public String getTextContent() throws org.w3c.dom.DOMException { return null; }
    public void setTextContent(String textContent) throws org.w3c.dom.DOMException {}
    public boolean isSameNode(org.w3c.dom.Node other) { return false; }
    public String lookupPrefix(String namespaceURI) { return null; }
    public boolean isDefaultNamespace(String namespaceURI) { return false; }
    public String lookupNamespaceURI(String prefix) { return null; }
    public boolean isEqualNode(org.w3c.dom.Node arg) { return false; }
    public Object getFeature(String feature, String version) { return null; }
    public Object setUserData(String key, Object data, org.w3c.dom.UserDataHandler handler) { return null; }
    public Object getUserData(String key) { return null; }
} // end class Node
