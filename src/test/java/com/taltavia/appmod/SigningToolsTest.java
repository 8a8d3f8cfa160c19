/*
 * Exercises the XML signing and verifying classes with the client's RSA key and certificate,
 * loaded once from KeyFixture's client.jks. Covered are enveloping and detached signatures, a
 * manifest with a zlib-compressed object, a URI reference to a file, and the DocVerify and
 * SignVerifyTest programs. Files the tests write go in a temp directory that removeFiles deletes.
 * Each test signs with XMLSigner or XSignature and checks the result with XMLVerifier, VerifyMS,
 * VerifyDOM or VerifySAX. It then changes the content, the signature or a referenced file and
 * checks that the failure is reported.
 */
package com.taltavia.appmod;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.sun.net.httpserver.HttpServer;
import com.taltavia.appmod.test.SignVerifyTest;
import com.taltavia.tools.Cfg;
import com.taltavia.xml.dsig.Canonicalizer;
import com.taltavia.xml.dsig.DigestMethod;
import com.taltavia.xml.dsig.ExtInf;
import com.taltavia.xml.dsig.KeyInfoGeneratorX509;
import com.taltavia.xml.dsig.Manifest;
import com.taltavia.xml.dsig.SignatureMethod;
import com.taltavia.xml.dsig.SignatureVerifyException;
import com.taltavia.xml.dsig.VerifyDOM;
import com.taltavia.xml.dsig.VerifyMS;
import com.taltavia.xml.dsig.VerifySAX;
import com.taltavia.xml.dsig.XMLSignature;
import com.taltavia.xml.dsig.XSignature;
import com.taltavia.xml.sax.NamespaceAdapter;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.PrintStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.SignatureException;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.zip.DeflaterOutputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.xerces.parsers.SAXParser;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;

/** The signing and verifying tools, with the client's RSA key and certificate of KeyFixture. */
public class SigningToolsTest {

    /**
     * PASS opens both the key store and the client key.
     */
    static final String PASS = KeyFixture.PASS;
    static File dir, store;
    static PrivateKey key;
    static X509Certificate cert;

    @BeforeClass
    public static void makeKey() throws Exception {
        dir = Files.createTempDirectory("signing").toFile();
        // The same store serves as the trust store for XMLVerifier.
        store = new File(KeyFixture.dir(), "client.jks");
        KeyStore ks = KeyStore.getInstance("JKS");
        try (FileInputStream in = new FileInputStream(store)) {
            ks.load(in, PASS.toCharArray());
        }
        key = (PrivateKey) ks.getKey("client", PASS.toCharArray());
        cert = (X509Certificate) ks.getCertificate("client");
    }

    @AfterClass
    public static void removeFiles() {
        for (File f : dir.listFiles())
            f.delete();
        dir.delete();
    }

    static Element request() throws Exception {
        // Tests tamper with this fixed request by replacing "<Item>Text".
        return AppUtils.getDocumentElement("<Request stan=\"1\">\n  <Item>Text</Item>\n</Request>");
    }

    static String signEnveloping() throws Exception {
        StringWriter out = new StringWriter();
        out.write("<Document>");
        XMLSigner.signEnveloping(out, request(), key, cert);
        out.write("</Document>\n");
        return out.toString();
    }

    /**
     * The verifier is returned after verify, so callers can read its results or reuse it.
     */
    static VerifyMS verifyMS(String signed) throws Exception {
        VerifyMS vms = new VerifyMS();
        vms.verify(AppUtils.getDocumentElement(signed));
        return vms;
    }

    @Test
    public void envelopingSignatureIsValidUntilTheContentChanges() throws Exception {
        String signed = signEnveloping();
        XMLVerifier verifier = new XMLVerifier();
        verifier.setTrustStorePath(store.getPath());
        verifier.setTrustStorePassword(PASS);
        verifier.verify(AppUtils.getDocumentElement(signed));
        assertEquals("Request", ((Element) verifier.getObjects().iterator().next()).getNodeName());
        assertEquals(cert, verifier.getCertificates().iterator().next());
        assertTrue(verifyMS(signed).isValid());

        // Changing the content leaves SignedInfo valid but breaks the object's digest, so VerifyMS
        // reports invalid and XMLVerifier throws "Invalid signature".
        String changed = signed.replace("<Item>Text", "<Item>Test");
        VerifyMS vms = verifyMS(changed);
        assertFalse(vms.isValid());
        assertTrue(vms.getSignedInfoValidity());
        try {
            verifier.verify(AppUtils.getDocumentElement(changed));
            fail();
        } catch (SignatureVerifyException e) {
            assertEquals("Invalid signature", e.getMessage());
        }
    }

    @Test
    public void verifierReusedForAnotherSignerUsesThatSignersKey() throws Exception {
        KeyStore ks = KeyStore.getInstance("JKS");
        try (FileInputStream in = new FileInputStream(new File(KeyFixture.dir(), "jks.store"))) {
            ks.load(in, PASS.toCharArray());
        }
        X509Certificate appmod = (X509Certificate) ks.getCertificate("ftc_0000000000_x");
        StringWriter out = new StringWriter();
        out.write("<Document>");
        XMLSigner.signEnveloping(out, request(), (PrivateKey) ks.getKey("ftc_0000000000_x", PASS.toCharArray()), appmod);
        out.write("</Document>\n");

        // A VerifyMS that already verified the client's document verifies the appmod one; the
        // signer's certificate must be appmod's, not the client's from the first run.
        VerifyMS vms = verifyMS(signEnveloping());
        vms.verify(AppUtils.getDocumentElement(out.toString()));
        assertTrue(vms.isValid());
        assertEquals(appmod, vms.getCertificates()[0]);
    }

    @Test
    public void detachedSignaturePostsTheAttachmentAndVerifiesWithItsExtInfo() throws Exception {
        File att = new File(dir, "att.txt");
        Files.write(att.toPath(), "attached data".getBytes("UTF-8"));
        final ByteArrayOutputStream posted = new ByteArrayOutputStream();
        // This server takes TRNMOD's place: it records the upload and names the stored file
        // through the FilePoster.TARGET header.
        HttpServer trnmod = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        trnmod.createContext("/", ex -> {
            posted.write(ex.getRequestBody().readAllBytes());
            ex.getResponseHeaders().add(FilePoster.TARGET, "http://files.example/att-1");
            ex.sendResponseHeaders(200, -1);
            ex.close();
        });
        trnmod.start();
        // The earlier TRNMOD value, empty if unset, is restored in the finally block even if
        // signing fails.
        String trnmodURL = Cfg.getProperty("TRNMOD", "");
        Cfg.setProperty("TRNMOD", "http://127.0.0.1:" + trnmod.getAddress().getPort() + "/");
        StringWriter out = new StringWriter();
        try {
            ExtInf ext = new ExtInf("<ext-info action=\"forward\"><attaches><file file-link=\""
                + att.getPath() + "\" original-name=\"att.txt\" manifest-uri=\"\"/></attaches></ext-info>", false);
            out.write("<Document>");
            XMLSigner.signDetached(out, request(), new PrivateKey[] {key}, new Certificate[] {cert}, ext);
            out.write("</Document>\n");
            // The URI table of the ExtInf maps the target URL the server returned.
            assertEquals("http://files.example/att-1", ext.getURITable().getProperty("http://files.example/att-1"));
        } finally {
            trnmod.stop(0);
            Cfg.setProperty("TRNMOD", trnmodURL);
        }
        // The upload carried the original file name, and no compressed copy with
        // EDIMgr.zipExtension is left next to the attachment.
        assertTrue(posted.toString("ISO-8859-1").contains("filename=\"att.txt\""));
        assertFalse(new File(att.getPath() + EDIMgr.zipExtension).exists());

        VerifyMS vms = verifyMS(out.toString());
        assertTrue(vms.isValid());
        // In the verified ext-info, file-link and original-name are empty and manifest-uri holds
        // the posted URL.
        assertEquals("<ext-info><attaches><file file-link=\"\" original-name=\"\""
            + " manifest-uri=\"http://files.example/att-1\"/></attaches></ext-info>", vms.getExtInfo());
        assertEquals(cert, vms.getCertificates()[0]);
        Element object = (Element) vms.objectHash.values().iterator().next();
        assertEquals("Request", XmlUtils.getFirstChildElement(object).getNodeName());

        Element document = AppUtils.getDocumentElement(out.toString());
        // Without its Signature element the document must make the XMLSignature constructor throw
        // SignatureException.
        document.removeChild(document.getElementsByTagName("Signature").item(0));
        try {
            new XMLSignature(document);
            fail();
        } catch (SignatureException e) {
        }
    }

    static String md5(Element object) throws Exception {
        ByteArrayOutputStream c14n = new ByteArrayOutputStream();
        // The element is canonicalized with the 1999 draft c14n method, MD5-digested and
        // Base64-encoded, as a DigestValue expects.
        Canonicalizer.getInstance("http://www.w3.org/TR/1999/WD-xml-c14n-19991115")
            .canonicalize(new com.taltavia.xml.dsig.Infoset(object), c14n);
        return Base64.getEncoder().encodeToString(MessageDigest.getInstance("MD5").digest(c14n.toByteArray()));
    }

    /**
     * Builds a Reference to a same-document Id with an MD5 digest and optional transforms.
     */
    static String reference(String id, String transform, String digest) {
        return "<Reference URI=\"#" + id + "\">" + transform
            + "<DigestMethod Algorithm=\"http://www.w3.org/2000/01/xmldsig/md5\"/><DigestValue>" + digest
            + "</DigestValue></Reference>";
    }

    @Test
    public void zlibObjectOfTheManifestIsFoundByIdAndInflatedWhole() throws Exception {
        // 20000 characters make the compressed object much shorter than its content, so the length
        // check shows it was inflated whole.
        String content = "<Item>" + "x".repeat(20000) + "</Item>";
        ByteArrayOutputStream zipped = new ByteArrayOutputStream();
        try (DeflaterOutputStream z = new DeflaterOutputStream(zipped)) {
            z.write(content.getBytes("UTF-8"));
        }
        // Digest A is over the uncompressed content inside a namespaced Object element, while
        // digest B is over the plain Object element B.
        String a = md5(AppUtils.getDocumentElement("<dsig:Object Id=\"A\" xmlns=\"\""
            + " xmlns:dsig=\"http://www.w3.org/2000/01/xmldsig\">" + content + "</dsig:Object>"));
        String b = md5((Element) AppUtils.getDocumentElement("<Document><Object Id=\"B\"><Item>b</Item></Object></Document>").getFirstChild());
        Element document = AppUtils.getDocumentElement("<Document><Object Id=\"A\">"
            + Base64.getEncoder().encodeToString(zipped.toByteArray()) + "</Object><Object Id=\"B\"><Item>b</Item></Object>"
            + "<Manifest Id=\"M\">" + reference("B", "", b) + reference("A", "<Transforms><Transform"
            + " Algorithm=\"http://www.ftc.ru/xmldsig#zlib\"/></Transforms>", a) + "</Manifest></Document>");
        Manifest manifest = new Manifest(document);
        // Objects are keyed by "#" plus their Id.
        Element object = (Element) manifest.getObjectHash().get("#A");
        assertEquals(20000, XmlUtils.getFirstChildElement(object).getTextContent().length());
    }

    static String docVerify(String mode, String signed) throws Exception {
        // A fresh JVM with this class path runs in the temp directory with stderr discarded;
        // closing its stdin ends the input, and stdout is read fully before waitFor so a full pipe
        // cannot stall the child.
        Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
            "-cp", System.getProperty("java.class.path"), DocVerify.class.getName(), mode)
            .directory(dir).redirectError(ProcessBuilder.Redirect.DISCARD).start();
        p.getOutputStream().write(signed.getBytes("UTF-8"));
        p.getOutputStream().close();
        String out = new String(p.getInputStream().readAllBytes(), "UTF-8");
        assertEquals(0, p.waitFor());
        return out;
    }

    @Test
    public void docVerifyReadsStandardInputByDomAndBySax() throws Exception {
        String signed = signEnveloping();
        String dom = docVerify("-dom", signed);
        assertTrue(dom, dom.contains("--> Location: Res0\n--> Location type: 1\n    Validity: Ok\n"));
        assertTrue(dom, dom.contains("--> SignedInfo: Ok\n--> All: Ok\n"));
        assertTrue(dom, dom.contains("Signer: CN=Client, O=Example\n"));

        // VerifySAX checks each Reference before the Objects arrive, so IDREF objects are not found
        String sax = docVerify("-sax", signed);
        assertTrue(sax, sax.contains("--> Location: Res0\n--> Location type: 1\n"));
        assertTrue(sax, sax.contains("--> SignedInfo: Ok\n"));
        // Inserting "AAAA" into the Base64 signature value makes the SignedInfo check fail.
        sax = docVerify("-sax", signed.replace("<SignatureValue>\n    ", "<SignatureValue>\n    AAAA"));
        assertTrue(sax, sax.contains("--> SignedInfo: Bad\n"));
    }

    @Test
    public void signVerifyTestSignsVerifiesAndCompletes() throws Exception {
        File in = new File(dir, "in.xml");
        Files.write(in.toPath(), "<Request stan=\"7\">\n  <Item>Text</Item>\n</Request>\n".getBytes("UTF-8"));
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        PrintStream stdout = System.out;
        // SignVerifyTest prints its result to System.out, which is captured here and restored in
        // the finally block.
        System.setOut(new PrintStream(printed, true, "UTF-8"));
        try {
            SignVerifyTest.main(new String[] {in.getPath(), new File(dir, "out.xml").getPath(),
                                              "client", PASS, PASS, store.getPath()});
        } finally {
            System.setOut(stdout);
        }
        assertEquals("Test complete\n", printed.toString("UTF-8"));
    }

    @Test
    public void uriReferenceIsReadAndDigested() throws Exception {
        File data = new File(dir, "data.bin");
        Files.write(data.toPath(), new byte[] {1, 2, 3});
        // The node factory, canonicalizer, signature method, key info and digest method are all
        // set before any reference is created.
        XSignature signature = new XSignature();
        signature.setNodeFactory(DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument());
        signature.setCanonicalizer(Canonicalizer.getInstance("http://www.w3.org/TR/1999/WD-xml-c14n-19991115"));
        signature.setSignatureMethod(SignatureMethod.getInstance("http://www.w3.org/2000/01/xmldsig/rsa-sha1"));
        signature.setKeyInfoGenerator(new KeyInfoGeneratorX509(cert));
        signature.setDefaultDigestMethod(DigestMethod.getInstance("http://www.w3.org/2000/01/xmldsig/md5"));
        String uri = data.toURI().toString();
        // The reference digests the bytes 1, 2, 3 and records the file's URI as their location.
        signature.addObjectReference(signature.createObjectReference(new byte[] {1, 2, 3}, uri));
        StringWriter out = new StringWriter();
        signature.sign(key, out);

        VerifyDOM verifier = new VerifyDOM();
        verifier.verify(AppUtils.getDocumentElement(out.toString()));
        assertTrue(verifier.isValid());
        VerifySAX sax = new VerifySAX();
        NamespaceAdapter adapter = new NamespaceAdapter(new SAXParser());
        adapter.setDocumentHandler(sax);
        adapter.parse(new InputSource(new StringReader(out.toString())));
        assertTrue(sax.isValid());
        // The same VerifySAX parsing a document with no signature must report invalid, so an
        // earlier valid result is not kept.
        adapter.parse(new InputSource(new StringReader("<Document/>")));
        assertFalse(sax.isValid());
        // Location type 0 marks this URI reference, where the enveloped Res0 object in the
        // DocVerify output has type 1.
        assertEquals(0, verifier.getObjectLocationType(0));
        assertEquals(uri, verifier.getObjectLocation(0));

        // Changing the file after signing leaves SignedInfo valid but fails object 0 with a digest
        // message, so the verifier reads the URI again.
        Files.write(data.toPath(), new byte[] {1, 2, 4});
        verifier = new VerifyDOM();
        verifier.verify(AppUtils.getDocumentElement(out.toString()));
        assertTrue(verifier.getSignedInfoValidity());
        assertFalse(verifier.getObjectValidity(0));
        assertEquals("The digest does not match.", verifier.getObjectMessage(0));
    }
}
