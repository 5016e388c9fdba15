/*
 * Builds element trees from one shared Document and checks that a node moved to a new place leaves
 * its old one, that copies are cut loose from the original's parent and children, that the
 * factories build a node or throw a DOMException naming the class, and the XML the tree writes.
 */
package com.meltatra.dom;

import java.io.StringWriter;

import org.junit.BeforeClass;
import org.junit.Test;
import org.xml.sax.SAXParseException;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * The tree's mutators and copies, and the XML it writes.
 */
public class DomTest {
  static Document doc;

  @BeforeClass
  public static void setUp() {
    com.meltatra.properties.Properties.setFileManager(new com.meltatra.properties.PropertiesFileManager());
    doc = new Document(new DOMImplementation(null, null));
  }

  static Node node(String name) {
    return (Node) doc.createElement(name);
  }

  /**
   * Concatenates the names of parent's children in order, so children a, b, c read as abc.
   */
  static String names(Node parent) {
    String s = "";
    for (int i = 0; i < parent.numChildren(); i++)
      s += parent.item(i).getNodeName();
    return s;
  }

  @Test
  public void aNodeStandsInOnePlaceOnly() {
    Node p = node("p"), q = node("q"), a = node("a"), b = node("b"), c = node("c");
    p.appendChild(a); p.appendChild(b); p.appendChild(c);
    // Appending a child that is already present moves it to the end, so abc becomes bca; appending
    // b to q then takes it out of p.
    p.appendChild(a);
    assertEquals("bca", names(p));
    q.appendChild(b);
    assertEquals("ca", names(p));
    assertSame(q, b.getParentNode());
    p.insertBefore(b, c);
    assertEquals("bca", names(p));
    assertEquals("", names(q));
    // Inserting a node before itself leaves the order as it was.
    p.insertBefore(a, a);
    assertEquals("bca", names(p));
    try {
      // q is not among p's children, so the replace throws a DOMException and p's list stays bca.
      p.replaceChild(c, q);
      fail("q is no child of p");
    } catch (org.w3c.dom.DOMException ex) {
    }
    assertEquals("bca", names(p));
    p.replaceChild(c, c);
    assertEquals("bca", names(p));
    assertSame(p, c.getParentNode());
  }

  @Test
  public void copiesShareNoChildrenOrParent() {
    Node p = node("p"), a = node("a"), b = node("b");
    p.appendChild(a);
    a.appendChild(b);
    // The shallow copy has no parent, and children added to it don't appear under a.
    Node shallow = (Node) a.cloneNode(false);
    assertNull(shallow.getParentNode());
    shallow.appendChild(node("x"));
    assertEquals("b", names(a));
    // A deep copy's children have the copy, not a, as their parent.
    Node deep = (Node) a.cloneNode(true);
    assertSame(deep, deep.getFirstChild().getParentNode());
    assertEquals("b", names(deep));
  }

  @Test
  public void factoriesMakeEachKindOrSayWhyNot() {
    assertSame(doc, doc.createDocumentFragment().getOwnerDocument());
    try {
      doc.doNew(org.w3c.dom.Node.class);
      fail("an interface can't be made");
    } catch (org.w3c.dom.DOMException ex) {
      assertTrue(ex.getMessage(), ex.getMessage().contains("org.w3c.dom.Node"));
    }
    Text t = (Text) doc.createTextNode("ab");
    // Offset 2 equals the data's length, so the text is appended: ab becomes abc.
    t.insertData(2, "c");
    assertEquals("abc", t.getData());
    SAXParseException bad = new SAXParseException("bad", null);
    try {
      // fatalError rethrows the very exception it was given.
      new ErrorHandler().fatalError(bad);
      fail("a fatal error is thrown");
    } catch (Exception ex) {
      assertSame(bad, ex);
    }
  }

  @Test
  public void writesWellFormedXml() {
    Node root = node("r"), empty = node("e"), inner = node("i");
    root.appendChild(empty);
    root.appendChild(inner);
    inner.appendChild(doc.createCDATASection("a<b"));
    StringWriter out = new StringWriter();
    root.traverse(new XmlTraversal(out));
    // Whitespace is stripped before comparing, so only the markup counts: a childless element
    // closes as <e/>, and CDATA text keeps its < unescaped.
    assertEquals("<r><e/><i><![CDATA[a<b]]></i></r>", out.toString().replaceAll("\\s", ""));
    out = new StringWriter();
    ((Element) empty).xmlStart(out, "", false);
    ((Element) empty).xmlEnd(out, "");
    assertEquals("<e/>", out.toString());
  }
}
