package com.taltavia.appmod;

import com.taltavia.tools.Cfg;

import java.net.InetAddress;
import java.net.ServerSocket;

import oracle.standin.Launcher;

import org.hsqldb.server.Server;

/**
 * The Oracle database stand-in for tests: started once per JVM on a free loopback port (stopped
 * when the JVM ends). Each start() points the settings dbURL/dbUser/dbPassword and
 * appURL/appUser/appPassword at it: one database holds the module's tables and the stand-in
 * application system.
 */
public class DbStandIn {
  public static final String USER = "appmod";
  public static final String PASSWORD = "appmod";
  private static String url;

  /** Starts the stand-in unless it runs, sets the settings, and gives its Oracle URL. */
  public static synchronized String start() throws Exception {
    if (url == null) {
      int port;
      try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
        port = s.getLocalPort();
      }
      Server server = Launcher.start(port, "appmod", USER, PASSWORD, null);
      Runtime.getRuntime().addShutdownHook(new Thread(server::stop));
      url = "jdbc:oracle:thin:@127.0.0.1:" + port + ":appmod";
    }
    for (String db : new String[] {"db", "app"}) {
      Cfg.setProperty(db + "URL", url);
      Cfg.setProperty(db + "User", USER);
      Cfg.setProperty(db + "Password", PASSWORD);
    }
    return url;
  }
}
