/*
 * Checks that the Canonicalizer registered under CanonicalizerW3C.URI gives the same UTF-8 bytes
 * for an Infoset of a parsed DOM as for one of recorded SAX events. This holds for the whole
 * document and for two element subtrees. record replays one parse of XML through NamespaceAdapter
 * into a SAXEventRecorder. It keeps either every event or only those of the first element with a
 * given qualified name.
 */
package com.taltavia.xml.dsig;

import static org.junit.Assert.assertEquals;

import com.taltavia.xml.sax.NSAttributeList;
import com.taltavia.xml.sax.NSDocumentHandler;
import com.taltavia.xml.sax.NamespaceAdapter;
import com.taltavia.xml.sax.SAXEventRecorder;

import java.io.ByteArrayOutputStream;
import java.io.StringReader;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.xerces.parsers.SAXParser;
import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;
import org.xml.sax.Locator;

public class CanonicalizerW3CTest {

    /**
     * Covers a PI and a comment before the root, default and prefixed namespaces, unsorted
     * attributes, xml:lang, CR and tab references, escaped text, CDATA, and an element that
     * undeclares the default namespace.
     */
    static final String XML = "<?pi first?><!--c--><r xmlns='urn:d' xmlns:p='urn:p' z='1' p:a='2' a='3'"
        + " xml:lang='en'><p:e q:x='1' xmlns:q='urn:q' b='&#13;&#9;\"' p:b='x'>t&#13;&lt;&gt;&amp;"
        + "<!--c--><?pi x?><![CDATA[<c>]]></p:e><f xmlns='' y='1' p:y='2'/></r>";

    static String canonical(Infoset infoset) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Canonicalizer.getInstance(CanonicalizerW3C.URI).canonicalize(infoset, out);
        return out.toString("UTF-8");
    }

    /** Records the events of the whole document, or of the first element named element. */
    static SAXEventRecorder record(final String element) throws Exception {
        final SAXEventRecorder recorder = new SAXEventRecorder();
        NamespaceAdapter adapter = new NamespaceAdapter(new SAXParser());
        adapter.setDocumentHandler(new NSDocumentHandler() {
            // depth counts the open recorded elements: 1 records everything from startDocument on,
            // while 0 waits for the named element's start tag.
            int depth = element == null ? 1 : 0;
            public void setDocumentLocator(Locator locator) {}
            public void startDocument() { if (depth > 0) recorder.addStartDocument(); }
            public void endDocument() { if (depth > 0) recorder.addEndDocument(); }
            public void startElement(String ns, String prefix, String local, String qname, NSAttributeList atts) {
                if (depth > 0 || qname.equals(element)) {
                    depth++;
                    recorder.addStartElement(ns, prefix, local, qname, atts);
                }
            }
            public void endElement(String ns, String prefix, String local, String qname) {
                if (depth > 0) {
                    recorder.addEndElement(ns, prefix, local, qname);
                    // When the recorded element closes, depth becomes -1, so the events after it,
                    // endDocument included, are not recorded.
                    if (--depth == 0) depth = -1;
                }
            }
            public void characters(char[] ch, int start, int length) { if (depth > 0) recorder.addCharacters(ch, start, length); }
            // Whitespace is recorded like any other text.
            public void ignorableWhitespace(char[] ch, int start, int length) { characters(ch, start, length); }
            public void processingInstruction(String target, String data) { if (depth > 0) recorder.addProcessingInstruction(target, data); }
        });
        adapter.parse(new InputSource(new StringReader(XML)));
        return recorder;
    }

    @Test
    public void saxEventsGiveTheBytesOfTheDom() throws Exception {
        Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder()
            .parse(new InputSource(new StringReader(XML)));
        // The whole document is compared first, then p:e and f, whose canonical form depends on
        // namespaces declared on r.
        assertEquals(canonical(new Infoset(doc)), canonical(new Infoset(record(null))));
        for (String element : new String[] {"p:e", "f"}) {
            Node node = doc.getElementsByTagName(element).item(0);
            assertEquals(canonical(new Infoset(node)), canonical(new Infoset(record(element))));
        }
    }

}
