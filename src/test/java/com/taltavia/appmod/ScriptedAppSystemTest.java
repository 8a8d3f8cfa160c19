package com.taltavia.appmod;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.File;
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
  static Properties cfg;
  static ModuleProcess appSystem, srv;
  static int port;

  static File file(String name, String text) throws Exception {
    File f = new File(KeyFixture.dir(), name);
    Files.write(f.toPath(), text.getBytes("UTF-8"));
    f.deleteOnExit();
    return f;
  }

  @BeforeClass
  public static void start() throws Exception {
    cfg = ModuleProcess.settings();
    int appPort = ModuleProcess.freePort();
    cfg.setProperty("TestAppPort", "" + appPort);
    cfg.setProperty("TestAppSysPort", "" + appPort);
    cfg.setProperty("TestAppScriptFileName", file("testapp.script",
        "action=response count=50 stan= url= application-data=<Response>from script</Response>"
        + " file-name= signer=[CN=AppMod, O=Example][CN=AppMod, O=Example]\n").getPath());
    cfg.setProperty("appMgr", "com.taltavia.appmod.test.TestApplicationMgr");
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
    File script = file("client.script", "count=2 request=[<Request stan=\"act\">job 7</Request>]\n");
    ModuleProcess act = new ModuleProcess(settings, null, "com.taltavia.appmod.test.AppConnectorTest", script.getPath());
    assertEquals(0, act.process.waitFor());
    String log = act.log();
    act.stop();
    assertEquals(log, 2, log.split(":process verify end", -1).length - 1);
    assertFalse(log, log.contains("Exception"));
  }

  @Test
  public void appConnectorTestRunsAScriptAgainstTheModule() throws Exception {
    runAppConnectorTest(cfg);
  }

  @Test
  public void appConnectorTestWithTheRouterInProcess() throws Exception {
    Properties inProcess = (Properties) cfg.clone();
    inProcess.setProperty("hasRouter", "true");
    runAppConnectorTest(inProcess);
  }
}
