/*
 * Runs a TCP accept loop that hands each incoming connection to a pooled InternalWorker.
 * Configuration is read first, and a port of 0 stops before any socket or worker exists. run
 * starts a set of worker threads, then loops on accept. Each socket goes to the first idle worker
 * in the shared pool, or to a new extra worker if none is idle. Workers add themselves back to the
 * same vector when done, so both sides lock on it.
 */
package com.taltavia.appmod;

import com.taltavia.tools.Cfg;

import java.net.ServerSocket;
import java.net.Socket;
import java.util.Vector;

import org.apache.log4j.Category;

/**
* The main class for starting ApplicationModule.
* This thread accepts connections from Application System and processes requests (see InternalWorker class)
*/

public class InternalSrv implements NetSrv, Runnable, AppConstants {

    /* Log init */
    static private Category syslog = Category.getInstance(InternalSrv.class.getName());

    /**
     * Socket read timeout in seconds, since the worker multiplies it by 1000. init replaces values
     * of 20 or less with PROT_TIMEOUT.
     */
    static int timeout   = 0;
    /**
     * Number of workers started up front, and also the cap on idle workers the pool keeps.
     */
    static int workers   = 5;

    /**
     * Idle workers waiting for a socket. InternalWorker locks this vector when it adds itself
     * back, so every access here synchronizes on it too.
     */
    static Vector pool = new Vector();

    private ServerSocket ss ; /** comunication socket */
    /** listening port, 0 disables the server */
    static int port;

    public int getTimeout() {return timeout;}
    public Vector getPool() {return pool;};
    public int getMaxWorkers() {return workers;};

    /** init function reads the configuration and opens the server socket */
    public void init() {
        syslog.debug("nit: <-.");
        try {
            String  value = Cfg.getProperty("NET_TIMEOUT");
            if (value != null)
                timeout = Integer.parseInt(value);

            value = Cfg.getProperty("MIN_THREAD");
            if (value != null)
                workers = Integer.parseInt(value);

            // Floors are applied after parsing, so missing and small settings end the same way.
            // For example, NET_TIMEOUT=10 becomes PROT_TIMEOUT and MIN_THREAD=2 becomes 5.
            if (timeout <= 20) timeout = PROT_TIMEOUT;
            if (workers < 5) workers = 5;

            // A missing INTERNAL_PORT defaults to "0", which disables the server. A non-numeric
            // value throws and exits with -1.
            port = Integer.parseInt(Cfg.getProperty("INTERNAL_PORT", "0"));
            if (port == 0) return;

            // main calls init and then run calls it again; this check keeps the second call from
            // binding the port twice.
            if (ss == null)
                ss = new ServerSocket(port);
            syslog.debug("init: -> port="+port);
        } catch (Exception e) {
           syslog.error("init:"+e, e);
           System.exit(-1);
        }

    }

    /**
     * Start of internal apps sockets server.
     * It uses ServerSocket, connection request from Application System
     * is passed to a pooled worker.
     */
    public void run() {
        try {
            syslog.debug("run: <-.");
        
            init();

            if (port == 0) {
                syslog.info("Internal Server disabled.");

                return;
            }

            // Each initial worker parks in wait() until setSocket hands it a connection.
            for (int i = 0; i < workers; i++) {
                InternalWorker w = new InternalWorker(this);
                (new Thread(w, "worker #" + i)).start();
                pool.addElement(w);
            }
        
            for (;;) {

                Socket s = ss.accept();

                InternalWorker w = null;

                synchronized (pool) {

                    // An extra worker gets its socket before its thread starts, so its run loop
                    // skips the wait. Afterwards it joins the pool only if there is room.
                    if (pool.isEmpty()) {

                        w = new InternalWorker(this);

                        w.setSocket(s);

                        (new Thread(w, "additional worker")).start();

                    } else {

                        // The oldest idle worker is taken first, and setSocket wakes its thread.
                        w = (InternalWorker)pool.elementAt(0);

                        pool.removeElementAt(0);

                        w.setSocket(s);
                    }
                }
            }
        } catch (Exception e) {
              syslog.error("::Abnormal termination. Please contact Example Corp.",e);
              syslog.debug("run ->.");
              System.exit(-3);
        }
    }

    public static void main(String[] arg) {
        if (System.getProperty("VERSION") != null) {
            System.out.println(":::Version check not supported yet.");
            System.exit(0);
        }

        // The security provider is registered before any connection is served.
        java.security.Security.addProvider(new com.taltavia.gss.Ftc());
        InternalSrv srv = new InternalSrv();

        srv.init();
        syslog.info(":::Application Module ("+classVersion()+") is started. Listen on port " + port);
        srv.run();
    }
    public static  String classVersion() {
        return "$Id: InternalSrv.java,v 2.0 2002/12/27 10:57:36 devuser Exp $";
    }
}
