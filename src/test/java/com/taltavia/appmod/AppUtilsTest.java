/*
 * Checks AppUtils helpers: the mapping between ext-info XML and an attribute table in both
 * directions, the rejection of malformed replies, the detection of a zlib transform on one
 * Manifest reference, and how XmlUtils.getValue joins text.
 */
package com.taltavia.appmod;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Hashtable;

import org.junit.Test;
import org.xml.sax.SAXException;

public class AppUtilsTest {

    // attributes in name order, as the DOM serializer writes them
    static final String EXT_INFO = "<ext-info action=\"response\" auxilary-doc-id=\"42\" need-sign=\"yes\""
        + " url=\"http://peer/\"><attaches><file file-link=\"/tmp/a\" manifest-uri=\"\""
        + " original-name=\"a.txt\"/></attaches><signers><x509-data issuer-name=\"CN=CA\""
        + " subject-name=\"CN=Peer\"/></signers></ext-info>";

    @Test
    public void extInfoMapsToAttributesAndBack() throws Exception {
        // Attribute names become keys: action and url under the oper. prefix, need-sign as
        // req.need.sign, and auxilary-doc-id as req.srv.auxilary.doc.id.
        Hashtable attrs = AppUtils.parseExtInfo(EXT_INFO);
        assertEquals("response", attrs.get("oper.action"));
        assertEquals("http://peer/", attrs.get("oper.url"));
        assertEquals("yes", attrs.get("req.need.sign"));
        assertEquals("42", attrs.get("req.srv.auxilary.doc.id"));
        // Mode 1 must reproduce EXT_INFO exactly, including the attaches and signers children.
        assertEquals(EXT_INFO, AppUtils.makeExtInfo(attrs, 1));
        assertEquals(0, AppUtils.parseExtInfo(null).size());

        attrs.put("req.clnt.auxilary.doc.id", "7");
        // When req.clnt.auxilary.doc.id is present, mode 2 writes its value, 7, as
        // auxilary-doc-id, while mode 1 still writes the server id, 42.
        assertEquals("7", AppUtils.parseExtInfo(AppUtils.makeExtInfo(attrs, 2)).get("req.srv.auxilary.doc.id"));
        assertEquals("42", AppUtils.parseExtInfo(AppUtils.makeExtInfo(attrs, 1)).get("req.srv.auxilary.doc.id"));
    }

    @Test
    public void validateReplyWantsXml() throws Exception {
        try {
            // An unclosed root element must fail parsing with a SAXException.
            AppUtils.validateReply("<Response>", new Hashtable());
            fail();
        } catch (SAXException e) {
        }
    }

    @Test
    public void hasZipTransformLooksAtTheReferenceToTheURI() throws Exception {
        byte[] doc = ("<Document><Manifest><Reference URI=\"http://files/a\"><Transforms>"
            + "<Transform Algorithm=\"http://www.ftc.ru/xmldsig#zlib\"/></Transforms></Reference>"
            + "<Reference URI=\"http://files/b\"/></Manifest></Document>").getBytes("UTF-8");
        assertTrue(AppUtils.hasZipTransform(doc, "http://files/a"));
        // Reference b has no Transforms, so the zlib transform on reference a must not be
        // attributed to it.
        assertFalse(AppUtils.hasZipTransform(doc, "http://files/b"));
    }

    @Test
    public void xmlUtilsGetValueJoinsTheTextAroundANestedElement() throws Exception {
        // The text 12 and 34 on either side of the nested b element is joined into 1234.
        assertEquals("1234", XmlUtils.getValue(AppUtils.getDocumentElement("<a><v>12<b/>34</v></a>"), "v"));
    }
}
