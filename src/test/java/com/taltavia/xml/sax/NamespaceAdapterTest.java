/*
 * Checks that NamespaceAdapter, fed by a Xerces SAX parser, resolves namespaces for an
 * NSDocumentHandler. The handler logs each element's namespace, prefix, local part and qualified
 * name, and each of its attributes. The test then compares the whole log to one expected string.
 */
package com.taltavia.xml.sax;

import static org.junit.Assert.assertEquals;

import java.io.StringReader;

import org.apache.xerces.parsers.SAXParser;
import org.junit.Test;
import org.xml.sax.InputSource;
import org.xml.sax.Locator;

public class NamespaceAdapterTest {

    @Test
    public void reportsNamespacesOfPrefixedAndDefaultNames() throws Exception {
        final StringBuilder log = new StringBuilder();
        NamespaceAdapter adapter = new NamespaceAdapter(new SAXParser());
        adapter.setDocumentHandler(new NSDocumentHandler() {
            public void setDocumentLocator(Locator locator) {}
            public void startDocument() {}
            public void endDocument() {}
            public void startElement(String ns, String prefix, String local, String qname, NSAttributeList atts) {
                log.append("<" + ns + "|" + prefix + "|" + local + "|" + qname);
                for (int i = 0; i < atts.getLength(); i++)
                    log.append(" " + atts.getNamespace(i) + "|" + atts.getPrefix(i) + "|"
                        + atts.getLocalPart(i) + "=" + atts.getValue(i));
                log.append(">");
            }
            public void endElement(String ns, String prefix, String local, String qname) {
                // End tags log only the namespace and local part, so the expected text checks that
                // each end event carries the same namespace as its start.
                log.append("</" + ns + "|" + local + ">");
            }
            public void characters(char[] ch, int start, int length) {}
            public void ignorableWhitespace(char[] ch, int start, int length) {}
            public void processingInstruction(String target, String data) {}
        });
        adapter.setErrorHandler(new RawErrorHandler());
        // The default namespace urn:d covers a and d, p:b takes urn:p, and xmlns='' on c
        // undeclares the default for c alone.
        adapter.parse(new InputSource(new StringReader(
            "<a xmlns='urn:d' xmlns:p='urn:p' x='1' p:y='2'><p:b/><c xmlns=''/><d/></a>")));
        // Unprefixed attributes such as x get a null namespace, not urn:d. The declarations stay
        // in the list: xmlns has a null namespace and prefix, and xmlns:p has both its namespace
        // and prefix as xmlns.
        assertEquals("<urn:d|null|a|a null|null|xmlns=urn:d xmlns|xmlns|p=urn:p null|null|x=1 urn:p|p|y=2>"
            + "<urn:p|p|b|p:b></urn:p|b>"
            + "<null|null|c|c null|null|xmlns=></null|c>"
            + "<urn:d|null|d|d></urn:d|d>"
            + "</urn:d|a>", log.toString());
    }
}
