/*
 * Tests the internal port, where the application system has the module sign a document, send it to
 * a peer, and return the peer's answer. start() runs a Srv with plain and internal ports, a second
 * Srv with its own database as peer module, and an HTTP peer in this JVM that records each decoded
 * post in posted and answers with a response signed by the client key. Tests send version 1
 * Forward wrappers or version 2 approot/ext-info documents and check the answer, the text the peer
 * received, and the error codes for malformed input and an unreachable peer.
 */
package com.taltavia.appmod;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.Properties;

import oracle.standin.Launcher;

import org.hsqldb.server.Server;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.w3c.dom.Element;

/**
 * The internal port: the application system (the test) has the module sign a document and send
 * it to a peer, and gets the peer's verified answer. Peers: an HTTP peer (the test's, answering
 * with a document the client signed) and another module's plain port over tcp:// (the Srv's own,
 * or a peer module with a database of its own, which has not seen the documents the Srv keeps).
 */
public class InternalPortTest {
  static Properties cfg;
  static ModuleProcess srv, peerModule;
  static Server peerDb;
  static int port, internalPort, peerPort;
  static HttpServer peer;
  static String peerURL;
  /**
   * Written by the HttpServer handler thread and read by the test thread, hence volatile.
   */
  static volatile String posted;

  @BeforeClass
  public static void start() throws Exception {
    peer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
    peer.createContext("/", ex -> {
      // Drops the first four characters of the request body, then URL-decodes the rest as UTF-8.
      posted = URLDecoder.decode(new String(ex.getRequestBody().readAllBytes(), "UTF-8").substring(4), "UTF-8");
      byte[] answer;
      try {
        // The handler may not throw checked exceptions, so a signing failure is rethrown
        // unchecked.
        answer = ModuleClient.signed("<Response stan=\"peer\">peer answer</Response>", "7300").getBytes("UTF-8");
      } catch (Exception e) {
        throw new RuntimeException(e);
      }
      ex.sendResponseHeaders(200, answer.length);
      ex.getResponseBody().write(answer);
      ex.close();
    });
    peer.start();
    peerURL = "http://127.0.0.1:" + peer.getAddress().getPort() + "/";
    cfg = ModuleProcess.settings();
    cfg.setProperty("PORT", "" + (port = ModuleProcess.freePort()));
    cfg.setProperty("INTERNAL_PORT", "" + (internalPort = ModuleProcess.freePort()));
    cfg.remove("SSLPORT");
    srv = new ModuleProcess(cfg, null, "com.taltavia.appmod.Srv");
    srv.awaitPort(port);
    srv.awaitPort(internalPort);
    Properties peerCfg = (Properties) cfg.clone();
    int dbPort = ModuleProcess.freePort();
    // The peer module gets a database of its own, so it holds none of the documents stored through
    // srv.
    peerDb = Launcher.start(dbPort, "peer", DbStandIn.USER, DbStandIn.PASSWORD, null);
    peerCfg.setProperty("dbURL", "jdbc:oracle:thin:@127.0.0.1:" + dbPort + ":peer");
    peerCfg.setProperty("appURL", peerCfg.getProperty("dbURL"));
    peerCfg.setProperty("PORT", "" + (peerPort = ModuleProcess.freePort()));
    // The peer inherits srv's settings, so the internal port is removed to keep it from binding
    // srv's internalPort.
    peerCfg.remove("INTERNAL_PORT");
    peerModule = new ModuleProcess(peerCfg, null, "com.taltavia.appmod.Srv");
    peerModule.awaitPort(peerPort);
  }

  @AfterClass
  public static void stop() throws Exception {
    srv.stop();
    peerModule.stop();
    peerDb.stop();
    peer.stop(0);
  }

  static String forward(int port, String request, String systemInfo) throws Exception {
    // SystemInfo comes before the request inside Forward, and the trailing newline ends the
    // message.
    return ModuleClient.exchange(port, "<Forward>" + systemInfo + request + "</Forward>\n");
  }

  static String systemInfo(String url) {
    return "<SystemInfo><url>" + url + "</url><isSign>true</isSign></SystemInfo>";
  }

  /** The docID of a document the client sent to the module. */
  static String stored(String stan) throws Exception {
    // verified() throws on a bad reply, so the docID is only looked up after a successful,
    // verified exchange.
    ModuleClient.verified(ModuleClient.exchange(port, ModuleClient.signed("<Request stan=\"" + stan + "\">kept</Request>", stan)));
    return RegistrationTest.query(cfg, "SELECT docID FROM tblDocument WHERE stan = ?", stan);
  }

  static Element applicationData(String reply) throws Exception {
    Element root = AppUtils.getDocumentElement(reply);
    // Takes the first child element of the first application-data element in the reply.
    return (Element) XmlUtils.getFirstChildElement(root.getElementsByTagName("application-data").item(0));
  }

  @Test
  public void internalSrvAloneForwardsToTheHttpPeerAndGivesBackItsVerifiedAnswer() throws Exception {
    Properties alone = (Properties) cfg.clone();
    int p = ModuleProcess.freePort();
    // A separate INTERNAL_PORT lets this InternalSrv run beside srv without a port clash.
    alone.setProperty("INTERNAL_PORT", "" + p);
    ModuleProcess internalSrv = new ModuleProcess(alone, null, "com.taltavia.appmod.InternalSrv");
    try {
      internalSrv.awaitPort(p);
      Element answer = AppUtils.getDocumentElement(forward(p, "<Request stan=\"fw-1\">to peer</Request>", systemInfo(peerURL)));
      // The DOCTYPE the peer receives is removed before verification; verifying proves the peer
      // got the request the module signed.
      assertEquals("to peer", ModuleClient.verified(posted.replace("<!DOCTYPE Document SYSTEM \"Document.dtd\">", "")).getTextContent());
      assertEquals("Response", answer.getTagName());
      assertEquals("peer answer", answer.getTextContent());
      // The peer signs its answer with the client key, so the answer's subjectDN is the client's
      // name.
      assertEquals(RegistrationTest.CLIENT, answer.getAttribute("subjectDN"));
    } finally {
      internalSrv.stop();
    }
  }

  @Test
  public void version2ForwardToAnotherModulesPlainPort() throws Exception {
    String reply = ModuleClient.exchange(internalPort, "<approot><application-data><Request stan=\"fw-2\">to module</Request>"
        + "</application-data><ext-info action=\"forward\" url=\"tcp://127.0.0.1:" + port + "\" need-sign=\"yes\"/></approot>\n");
    Element response = applicationData(reply);
    assertEquals(reply, "Response", response.getTagName());
    assertEquals("to module", response.getTextContent());
  }

  @Test
  public void version2ForwardWithApplicationDataInsideAnotherElement() throws Exception {
    // Same forward as above, but application-data sits inside a body element rather than directly
    // under approot.
    String reply = ModuleClient.exchange(internalPort, "<approot><body><application-data><Request stan=\"fw-6\">inside</Request>"
        + "</application-data></body><ext-info action=\"forward\" url=\"tcp://127.0.0.1:" + port + "\" need-sign=\"yes\"/></approot>\n");
    Element response = applicationData(reply);
    assertEquals(reply, "Response", response.getTagName());
    assertEquals("inside", response.getTextContent());
  }

  @Test
  public void nonAsciiTextReachesTheHttpPeerFromAModuleWhoseCharsetIsNotUTF8() throws Exception {
    Properties alone = (Properties) cfg.clone();
    int p = ModuleProcess.freePort();
    alone.setProperty("INTERNAL_PORT", "" + p);
    // The extra JVM argument makes ISO-8859-1 the child's default charset, and the ü and ß must
    // still reach the peer intact over both request forms.
    ModuleProcess internalSrv = new ModuleProcess(alone, null, "-Dfile.encoding=ISO-8859-1", "com.taltavia.appmod.InternalSrv");
    try {
      internalSrv.awaitPort(p);
      forward(p, "<Request stan=\"fw-7\">Gr\u00fc\u00dfe</Request>", "<SystemInfo><url>" + peerURL + "</url><isSign>false</isSign></SystemInfo>");
      assertTrue(posted, posted.contains(">Gr\u00fc\u00dfe</Request>"));
      // Cleared so the second check cannot pass on what the first forward posted.
      posted = null;
      ModuleClient.exchange(p, "<approot><application-data><Request stan=\"fw-8\">Gr\u00fc\u00dfe</Request></application-data>"
          + "<ext-info action=\"forward\" url=\"" + peerURL + "\" need-sign=\"no\"/></approot>\n");
      assertTrue(posted, posted.contains(">Gr\u00fc\u00dfe</Request>"));
    } finally {
      internalSrv.stop();
    }
  }

  @Test
  public void malformedRequestIsAnsweredWithFault10() throws Exception {
    // The Request element is never closed, so the document is not well-formed.
    Element fault = AppUtils.getDocumentElement(ModuleClient.exchange(internalPort, "<Forward><Request></Forward>\n"));
    assertEquals("fault", fault.getTagName());
    assertEquals("10", ((Element) fault.getElementsByTagName("common-detail").item(0)).getAttribute("code"));
  }

  @Test
  public void requestAfterXmlDeclarationAndDoctypeIsReadUpToItsRootsEnd() throws Exception {
    // Text after the root's end tag ("next") must not disturb reading the document, and the
    // declaration and DOCTYPE before it must be skipped.
    AppDocumentContainer c = InternalRouter.getRootElementFromIS(new ByteArrayInputStream(("<?xml version=\"1.0\"?>\n"
        + "<!DOCTYPE Forward SYSTEM \"request.dtd\">\n<Forward><Request>one</Request></Forward>\nnext\n").getBytes("UTF-8")), "UTF8");
    assertEquals("one", c.getDraftDocumentElement().getTextContent());
  }

  @Test
  public void forwardHoldingEchoResponseResendsTheStoredDocumentToAPeerModule() throws Exception {
    // The document is stored in srv's database only, so the peer module first sees it through the
    // echo.
    String docID = stored("7301");
    Element answer = AppUtils.getDocumentElement(forward(internalPort, "<EchoResponse stan=\"" + docID + "\"/>",
        systemInfo("tcp://127.0.0.1:" + peerPort)));
    assertEquals("Response", answer.getTagName());
    assertEquals("kept", answer.getTextContent());
  }

  @Test
  public void echoForwardResendsTheStoredDocumentToAPeerModule() throws Exception {
    String docID = stored("7302");
    // auxilary-doc-id names the stored document that echo-forward resends to the peer module.
    String reply = ModuleClient.exchange(internalPort, "<approot><application-data/><ext-info action=\"echo-forward\" url=\"tcp://127.0.0.1:"
        + peerPort + "\" need-sign=\"yes\" auxilary-doc-id=\"" + docID + "\"/></approot>\n");
    assertEquals(reply, "Response", applicationData(reply).getTagName());
    assertEquals("kept", applicationData(reply).getTextContent());
  }

  @Test
  public void peerThatCannotBeReachedIsReportedAsCode30() throws Exception {
    Element code = AppUtils.getDocumentElement(forward(internalPort, "<Request stan=\"fw-5\">lost</Request>",
        systemInfo("http://127.0.0.1:" + ModuleProcess.freePort() + "/")));
    assertEquals("Code", code.getTagName());
    assertEquals("30", code.getElementsByTagName("errCode").item(0).getTextContent());
  }
}
