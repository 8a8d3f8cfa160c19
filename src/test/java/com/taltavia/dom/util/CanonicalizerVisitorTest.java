/*
 * Tests CanonicalizerVisitor, DOMDuplicator and ToXMLVisitor on small DOM trees, some parsed with
 * the default JAXP parser and some built by hand. canonical drives a CanonicalizerVisitor over a
 * node through TreeTraversal and returns the text it wrote. It is also the yardstick for the round
 * trip: SignedInfo written by ToXMLVisitor, wrapped in Signature and parsed again, must
 * canonicalize like the tree it came from.
 */
package com.taltavia.dom.util;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.StringWriter;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class CanonicalizerVisitorTest {

    static Document parse(String xml) throws Exception {
        return DocumentBuilderFactory.newInstance().newDocumentBuilder()
            .parse(new ByteArrayInputStream(xml.getBytes("UTF-8")));
    }

    static String canonical(Node node) throws Exception {
        StringWriter out = new StringWriter();
        new TreeTraversal(new CanonicalizerVisitor(out)).traverse(node);
        return out.toString();
    }

    @Test
    public void canonicalFormRenamesNamespacesSortsAttributesAndEscapes() throws Exception {
        Document doc = parse("<?xml version='1.0'?><r xmlns='urn:d' xmlns:p='urn:p' z='1' p:b='2'"
            + " a='x&#xD;y&lt;\"'>t&amp;&gt;&#xD;<!--c--><p:e/></r>");
        // The default namespace becomes n1 and p becomes n2. The unprefixed attributes come sorted
        // (a before z) ahead of the prefixed one, and the comment is dropped. The quote becomes
        // &quot; and CR stays &#xD;. The child is n1:e with n1 rebound to urn:p, the empty element
        // gets an end tag, and a newline follows.
        assertEquals("<n1:r xmlns:n1=\"urn:d\" a=\"x&#xD;y&lt;&quot;\" z=\"1\" n2:b=\"2\""
            + " xmlns:n2=\"urn:p\">t&amp;&gt;&#xD;<n1:e xmlns:n1=\"urn:p\"></n1:e></n1:r>\n",
            canonical(doc));
    }

    @Test
    public void duplicatorCopiesAnUnexpandedEntityReference() throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        // Keeps &e; as an entity reference node instead of replacing it with its text.
        factory.setExpandEntityReferences(false);
        Document doc = factory.newDocumentBuilder().parse(new ByteArrayInputStream(
            "<!DOCTYPE r [<!ENTITY e 'text'>]><r>&e;</r>".getBytes("UTF-8")));
        // The element is copied into a new, empty document.
        Node copy = DOMDuplicator.cloneNode(factory.newDocumentBuilder().newDocument(), doc.getDocumentElement());
        assertEquals(Node.ENTITY_REFERENCE_NODE, copy.getFirstChild().getNodeType());
        assertEquals("e", copy.getFirstChild().getNodeName());
    }

    @Test
    public void toXMLOutputReparsesInsideSignatureToTheSameCanonicalForm() throws Exception {
        // SignedInfo built the way XSignature.sign builds it
        Document doc = parse("<x/>");
        Element signature = doc.createElement("Signature");
        signature.setAttribute("xmlns", "http://www.w3.org/2000/01/xmldsig/");
        Element signedInfo = doc.createElement("SignedInfo");
        signature.appendChild(signedInfo);
        signedInfo.appendChild(doc.createTextNode("\n    "));
        Element method = doc.createElement("CanonicalizationMethod");
        // Attribute and text hold a quote, <, &, >, tab, CR and LF. A parser normalizes raw
        // whitespace in attributes and CR LF in text, so the canonical forms match only if
        // ToXMLVisitor writes these characters as references.
        method.setAttribute("Algorithm", "a\"<&\t\r\nb>");
        signedInfo.appendChild(method);
        signedInfo.appendChild(doc.createTextNode("<&>\r\n  "));

        StringWriter out = new StringWriter();
        new TreeTraversal(new ToXMLVisitor(out)).traverse(signedInfo);
        // The same xmlns on the wrapper lets the reparsed SignedInfo sit under the same default
        // namespace as the original.
        Document back = parse("<Signature xmlns=\"http://www.w3.org/2000/01/xmldsig/\">\n  "
            + out + "\n</Signature>");
        assertEquals(canonical(signedInfo),
            canonical(back.getDocumentElement().getElementsByTagName("SignedInfo").item(0)));
    }
}
