/*
 * Runs an SSL server that requires client certificates and serves connections with a pool of
 * Worker objects. init reads timeout, minimum worker count and port from Cfg and opens the server
 * socket. run starts the initial workers, then loops accepting sockets and hands each to an idle
 * worker taken from the shared static pool, or to a new extra worker when the pool is empty. A
 * failure in init or in the accept loop is logged and exits the JVM.
 */
package com.taltavia.appmod;

import com.taltavia.protocol.ssl.SSLPoint;
import com.taltavia.tools.Cfg;

import java.net.ServerSocket;
import java.net.Socket;
import java.util.Vector;

import javax.net.ssl.SSLServerSocket;

import org.apache.log4j.Category;

public class SSLSrv implements NetSrv, Runnable, AppConstants {

  private static Category syslog =
    Category.getInstance(loadClass("com.taltavia.appmod.SSLSrv").getName());
  static int timeout = 0;
  static int workers = 5;
  static int port;
  static Vector pool = new Vector();
  private ServerSocket ss;

  public int getTimeout() {
    return timeout;
  }

  public Vector getPool() {
    return pool;
  }

  public int getMaxWorkers() {
    return workers;
  }

  public void init() {
    try {
      String value = Cfg.getProperty("NET_TIMEOUT");
      if (value != null)
        timeout = Integer.parseInt(value);

      value = Cfg.getProperty("MIN_THREAD");
      if (value != null)
        workers = Integer.parseInt(value);

      // Values of 20 or less, including an unset 0, become PROT_TIMEOUT: NET_TIMEOUT=15 is
      // replaced, while 30 stays 30.
      if (timeout <= 20)
        timeout = PROT_TIMEOUT;

      // Raised to a floor of 5, so MIN_THREAD=3 still starts 5 workers.
      if (workers < 5)
        workers = 5;

      // A missing or non-numeric SSLPORT makes parseInt throw, which exits with status -1.
      port = Integer.parseInt(Cfg.getProperty("SSLPORT"));

      // init() runs from main and again from run(): the socket is opened once.
      if (ss == null)
        ss = (new SSLPoint()).getServerSocket(port);

      ((SSLServerSocket) ss).setNeedClientAuth(true);

    } catch (Exception e) {
      syslog.error("SSLSrv::init:" + e, e);
      System.exit(-1);
    }
  }

  public void run() {
    try {
      init();
      for (int i = 0; i < workers; i++) {
        Worker w = new Worker(this);
        new Thread(w, "worker #" + i).start();
        pool.addElement(w);
      }
      while (true) {
        Socket s = ss.accept();
        Worker w = null;
        // hand the connection to an idle worker, or start an extra one when none is free
        synchronized (pool) {
          // An extra worker gets its socket before its thread starts and is not put into the pool
          // here.
          if (pool.isEmpty()) {
            w = new Worker(this);
            w.setSocket(s);
            new Thread(w, "additional worker").start();
          } else {
            // The worker at index 0 is the one added earliest among those now idle.
            w = (Worker) pool.elementAt(0);
            pool.removeElementAt(0);
            w.setSocket(s);
          }
        }
      }
    } catch (Exception e) {
      // Any exception, including a failed accept, ends the server with exit status -3.
      syslog.error(
        "SSLSrv:::Abnormal termination. Please contact EXAMPLE Inc.",
        e);
      System.exit(-3);
    }
  }

  public static void main(String args[]) {
    if (System.getProperty("VERSION") != null) {
      System.out.println(":::Version check not supported yet.");
      System.exit(0);
    }
    java.security.Security.addProvider(new com.taltavia.gss.Ftc());
    SSLSrv srv = new SSLSrv();
    // init runs here so that port is known for the log line; run calls it a second time.
    srv.init();
    syslog.info(
      ":::Application Module ("
        + classVersion()
        + ") is started. Listen on port "
        + port);
    srv.run();
  }

  public static String classVersion() {
    return "$Revision: 2.0 $ $Date: 2002/12/27 10:57:41 $";
  }

  static Class loadClass(String className) {
    try {
      return Class.forName(className);
    } catch (ClassNotFoundException ex) {
      throw new NoClassDefFoundError(ex.getMessage());
    }
  }
}
