package com.taltavia.appmod;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.taltavia.xml.dsig.ExtInf;

import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.util.Hashtable;
import java.util.Vector;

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
        Hashtable attrs = AppUtils.parseExtInfo(EXT_INFO);
        assertEquals("response", attrs.get("oper.action"));
        assertEquals("http://peer/", attrs.get("oper.url"));
        assertEquals("yes", attrs.get("req.need.sign"));
        assertEquals("42", attrs.get("req.srv.auxilary.doc.id"));
        FileAttache fa = (FileAttache) ((Vector) attrs.get("req.file.attaches")).get(0);
        assertEquals("/tmp/a", fa.getLocalName());
        assertEquals("a.txt", fa.getOriginalName());
        assertEquals("", fa.getManifestName());
        assertArrayEquals(new String[] {"CN=CA", "CN=Peer"},
                          (String[]) ((Vector) attrs.get("req.signers.x509")).get(0));

        assertEquals(EXT_INFO, AppUtils.makeExtInfo(attrs, 1));
        assertEquals(0, AppUtils.parseExtInfo(null).size());

        attrs.put("req.clnt.auxilary.doc.id", "7");
        assertEquals("7", AppUtils.parseExtInfo(AppUtils.makeExtInfo(attrs, 2)).get("req.srv.auxilary.doc.id"));
        assertEquals("42", AppUtils.parseExtInfo(AppUtils.makeExtInfo(attrs, 1)).get("req.srv.auxilary.doc.id"));
    }

    @Test
    public void extInfKeysFilesByManifestURIElseFileLink() throws Exception {
        ExtInf ext = new ExtInf(EXT_INFO.replace("<attaches>", "<attaches><file file-link=\"/tmp/b\""
            + " original-name=\"b.txt\" manifest-uri=\"http://files/b\"/>"), false);
        assertEquals("/tmp/a", ext.getFileTable().getProperty("/tmp/a"));
        assertEquals("/tmp/b", ext.getFileTable().getProperty("http://files/b"));
        assertEquals("b.txt", ext.getOriginalNameTable().getProperty("http://files/b"));
        assertEquals("", ext.getURITable().getProperty("/tmp/a"));

        ExtInf copy = (ExtInf) ext.clone();
        copy.getFileTable().setProperty("/tmp/a", "/tmp/c");
        assertNotSame(ext.getFileTable(), copy.getFileTable());
        assertEquals(ext.toString().replace("\"/tmp/a\"", "\"/tmp/c\""), copy.toString());
        assertEquals("<ext-info></ext-info>", new ExtInf(null, false).toString());
    }

    @Test(timeout = 10000)
    public void getRootElementReadsUpToTheRootsClosingTagOnly() throws Exception {
        PipedOutputStream client = new PipedOutputStream();
        PipedInputStream in = new PipedInputStream(client);
        // the stream stays open, as a socket does while the client waits for the reply
        client.write("\n<n:Document stan=\"1\" xmlns:n=\"urn:n\">\n  <a/>\n</n:Document>\n".getBytes("UTF-8"));
        AppDocumentContainer container = AppUtils.getRootElement(in, "UTF8");
        assertEquals("n:Document", container.getDraftDocumentElement().getNodeName());
        assertEquals("<n:Document stan=\"1\" xmlns:n=\"urn:n\">\n  <a/>\n</n:Document>",
                     new String(container.getDraftSource(), "UTF-8"));
    }

    @Test
    public void validateReplyWantsXmlAndAnEchoResponsesDocument() throws Exception {
        Hashtable echo = new Hashtable();
        echo.put("oper.action", "echo-response");
        try {
            AppUtils.validateReply("<Response/>", echo);
            fail();
        } catch (AppmodProtocolException e) {
        }
        echo.put("req.srv.auxilary.doc.id", "42");
        AppUtils.validateReply("<Response/>", echo);
        try {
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
        assertFalse(AppUtils.hasZipTransform(doc, "http://files/b"));
    }
}
