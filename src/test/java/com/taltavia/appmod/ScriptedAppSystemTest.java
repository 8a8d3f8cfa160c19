/*
 * Runs TestApplicationSystem and Srv as child processes on free ports, with Srv's appMgr set to
 * TestApplicationMgr, so signed requests reach the scripted application system over a socket.
 * start launches the application system first and waits for its port, then launches Srv; stop
 * stops them in reverse order. Some tests start their own TestApplicationSystem with appSystem on
 * a cloned cfg and drive it directly with step. Others run AppConnectorTest as a client with its
 * own script and count the verified answers in its log.
 */
package com.taltavia.appmod;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.util.Properties;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The application system in socket mode: TestApplicationSystem answering from its script, reached
 * through the connector TestApplicationMgr (appMgr) of a Srv; AppConnectorTest as the client.
 */
public class ScriptedAppSystemTest {
  /**
   * SIGNER is the tail shared by the script lines, holding their file-name and signer fields.
   */
  static final String TAS = "com.taltavia.appmod.test.TestApplicationSystem";
  static final String SIGNER = " file-name= signer=[CN=AppMod, O=Example][CN=AppMod, O=Example]";
  static Properties cfg;
  static ModuleProcess appSystem, srv;
  static int port;

  static File file(String name, String text) throws Exception {
    File f = new File(KeyFixture.dir(), name);
    Files.write(f.toPath(), text.getBytes("UTF-8"));
    // Script files are written to KeyFixture's directory and removed when the JVM exits.
    f.deleteOnExit();
    return f;
  }

  @BeforeClass
  public static void start() throws Exception {
    cfg = ModuleProcess.settings();
    int appPort = ModuleProcess.freePort();
    // Both port settings get the same port; step connects to TestAppPort.
    cfg.setProperty("TestAppPort", "" + appPort);
    cfg.setProperty("TestAppSysPort", "" + appPort);
    // This script line answers with "from script" up to 50 times, enough for every test sharing
    // this application system.
    cfg.setProperty("TestAppScriptFileName", file("testapp.script",
        "action=response count=50 stan= url= application-data=<Response>from script</Response>"
        + " file-name= signer=[CN=AppMod, O=Example][CN=AppMod, O=Example]\n").getPath());
    cfg.setProperty("appMgr", "com.taltavia.appmod.test.TestApplicationMgr");
    // The port field is assigned inside the expression, and clients are told the same port.
    cfg.setProperty("PORT", "" + (port = ModuleProcess.freePort()));
    cfg.setProperty("portForClient", "" + port);
    cfg.remove("SSLPORT");
    cfg.remove("INTERNAL_PORT");
    appSystem = new ModuleProcess(cfg, null, "com.taltavia.appmod.test.TestApplicationSystem");
    appSystem.awaitPort(appPort);
    srv = new ModuleProcess(cfg, null, "com.taltavia.appmod.Srv");
    srv.awaitPort(port);
  }

  @AfterClass
  public static void stop() throws Exception {
    srv.stop();
    appSystem.stop();
  }

  @Test
  public void moduleAnswersWhatTheApplicationSystemScriptSays() throws Exception {
    String reply = ModuleClient.exchange(port, ModuleClient.signed("<Request stan=\"tas-1\">job 2</Request>", "6001"));
    assertEquals("from script", ModuleClient.verified(reply).getTextContent());
  }

  static void runAppConnectorTest(Properties settings) throws Exception {
    String log = runAppConnectorTest(settings, "count=2 request=[<Request stan=\"act\">job 7</Request>]\n", 2);
    assertFalse(log, log.contains("Exception"));
  }

  static String runAppConnectorTest(Properties settings, String lines, int answers) throws Exception {
    File script = file("client.script", lines);
    ModuleProcess act = new ModuleProcess(settings, null, "com.taltavia.appmod.test.AppConnectorTest", script.getPath());
    // The client must exit with code 0 before its log is checked.
    assertEquals(0, act.process.waitFor());
    String log = act.log();
    act.stop();
    // Splitting with limit -1 keeps trailing empty strings, so pieces minus one counts the markers
    // even at the end of the log: "a:process verify endb:process verify end" splits into three,
    // giving 2.
    assertEquals(log, answers, log.split(":process verify end", -1).length - 1);
    return log;
  }

  @Test
  public void appConnectorTestRunsAScriptAgainstTheModule() throws Exception {
    runAppConnectorTest(cfg);
  }

  @Test
  public void appConnectorTestWithTheRouterInProcess() throws Exception {
    // The clone keeps hasRouter out of the shared cfg.
    Properties inProcess = (Properties) cfg.clone();
    inProcess.setProperty("hasRouter", "true");
    runAppConnectorTest(inProcess);
  }

  @Test
  public void appConnectorTestRunsTheLineAfterAnEmptyDirectory() throws Exception {
    File empty = new File(KeyFixture.dir(), "empty");
    empty.mkdir();
    // The line naming an empty directory yields no answer, and the next line must still run, so
    // exactly one answer is expected.
    String log = runAppConnectorTest(cfg, "count=1 file=[" + empty.getPath() + "]\ncount=1 request=[<Request stan=\"act\">job 8</Request>]\n", 1);
    assertFalse(log, log.contains("Exception"));
  }

  @Test
  public void appConnectorTestPostsItsCp1251FileAsCp1251() throws Exception {
    final ByteArrayOutputStream posted = new ByteArrayOutputStream();
    // A loopback HTTP server on a free port records the posted body and answers 200 with no body,
    // since -1 means no response body.
    HttpServer transport = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
    transport.createContext("/", ex -> {
      posted.write(ex.getRequestBody().readAllBytes());
      ex.sendResponseHeaders(200, -1);
      ex.close();
    });
    transport.start();
    Properties post = (Properties) cfg.clone();
    post.setProperty("TRANSPORT", "http://127.0.0.1:" + transport.getAddress().getPort() + "/");
    try {
      // postMode sends to TRANSPORT, not the module, so no verified answer is expected.
      runAppConnectorTest(post, "postMode count=1 request=[<Request stan=\"act\">\u043e\u0442\u0432\u0435\u0442</Request>]\n", 0);
    } finally {
      transport.stop(0);
    }
    // ISO-8859-1 keeps the body's bytes as they are; after the "xml=" prefix the text is
    // URL-decoded as Cp1251, so the escaped text matches only if it was posted in Cp1251.
    String xml = URLDecoder.decode(posted.toString("ISO-8859-1").substring("xml=".length()), "Cp1251");
    assertTrue(xml, xml.contains(">\u043e\u0442\u0432\u0435\u0442</Request>"));
  }

  /** A TestApplicationSystem of its own script, on settings changed to its port; the first step is taken. */
  static ModuleProcess appSystem(Properties settings, String lines) throws Exception {
    int appPort = ModuleProcess.freePort();
    settings.setProperty("TestAppPort", "" + appPort);
    settings.setProperty("TestAppSysPort", "" + appPort);
    settings.setProperty("TestAppScriptFileName", file("steps.script", lines).getPath());
    ModuleProcess p = new ModuleProcess(settings, null, TAS);
    p.awaitPort(appPort);
    return p;
  }

  static String step(Properties settings) throws Exception {
    // The 10-second timeout makes a missing answer fail the test instead of blocking it.
    Socket s = new Socket("127.0.0.1", Integer.parseInt(settings.getProperty("TestAppPort")));
    s.setSoTimeout(10000);
    return ModuleClient.exchange(s, "");
  }

  static String line(String count, String data) {
    return "action=response count=" + count + " stan= url= application-data=<Response>" + data + "</Response>" + SIGNER + "\n";
  }

  @Test
  public void scriptLineOfCountOneLeavesTheNextCountsWorking() throws Exception {
    Properties settings = (Properties) cfg.clone();
    // The existing comment on appSystem says its first step is already taken, so these steps start
    // at the second line: "two" twice, then "three".
    ModuleProcess steps = appSystem(settings, line("1", "one") + line("2", "two") + line("1", "three"));
    try {
      assertTrue(step(settings).contains(">two<"));
      assertTrue(step(settings).contains(">two<"));
      assertTrue(step(settings).contains(">three<"));
    } finally {
      steps.stop();
    }
  }

  @Test
  public void blankScriptLineClosesItsConnection() throws Exception {
    Properties settings = (Properties) cfg.clone();
    // The blank line between the two script lines must answer with an empty string, and the line
    // after it still answers.
    ModuleProcess steps = appSystem(settings, line("1", "one") + "\n" + line("1", "two"));
    try {
      assertEquals("", step(settings));
      assertTrue(step(settings).contains(">two<"));
    } finally {
      steps.stop();
    }
  }

  @Test
  public void applicationSystemAnswersInThePortEncoding() throws Exception {
    Properties cp1251 = (Properties) cfg.clone();
    // The application system and a second Srv on a new port both get internalPortEncoding Cp1251;
    // the escaped text must arrive unchanged in the verified reply.
    cp1251.setProperty("internalPortEncoding", "Cp1251");
    ModuleProcess steps = appSystem(cp1251, line("50", "\u043e\u0442\u0432\u0435\u0442"));
    cp1251.setProperty("PORT", "" + ModuleProcess.freePort());
    ModuleProcess module = new ModuleProcess(cp1251, null, "com.taltavia.appmod.Srv");
    try {
      module.awaitPort(Integer.parseInt(cp1251.getProperty("PORT")));
      String reply = ModuleClient.exchange(Integer.parseInt(cp1251.getProperty("PORT")),
          ModuleClient.signed("<Request stan=\"tas-3\">job 3</Request>", "6003"));
      assertEquals("\u043e\u0442\u0432\u0435\u0442", ModuleClient.verified(reply).getTextContent());
    } finally {
      // The module is stopped before the application system it connects to.
      module.stop();
      steps.stop();
    }
  }
}
