/*
 * Serves one connection at a time on its own thread. setSocket stores a socket and wakes the
 * thread, and run passes the socket's buffered streams to an InternalRouter, then closes it. The
 * worker then returns to the server's pool or lets its thread end. setSocket and run both lock the
 * worker, and run gives up that lock only inside wait().
 */
package com.taltavia.appmod;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.net.Socket;

import org.apache.log4j.Category;

/**
* InternalSrv passed established connection to a worker in Internal interface.
*/
public class InternalWorker  implements Runnable  {

    /* Log init */
    static private Category syslog = Category.getInstance(InternalWorker.class.getName());

    /**
     * The connection being served; null means the worker is idle.
     */
    private Socket socket = null; /** InternalSrv for IPC */
    private NetSrv srv = null;

    public static  String classVersion() {
        return "$Id: InternalWorker.java,v 2.2 2003/05/07 08:08:06 devuser Exp $";
    }

    public InternalWorker(NetSrv srv) {
        this.socket = null;
        this.srv = srv;
    }

    private InternalWorker() {
    }

    synchronized void setSocket(Socket s) {
        socket = s;
        // Wakes the thread blocked in run's wait loop.
        notify();
    }

    /**
     * The main processing loop
     */
    public synchronized void run() {

        for (;;) {

            // The condition is rechecked so that an interrupt or a wakeup without a socket goes
            // back to waiting.
            while (socket == null) try { wait(); } catch (InterruptedException e) { continue; }

            try {
                handleClient();
            } catch (Exception e) {
                syslog.error("run:"+e, e);
                e.printStackTrace();
            }

            // Cleared before pooling so the next wait blocks until a new socket arrives.
            socket = null;

            synchronized (srv.getPool()) {

                // When the pool already holds getMaxWorkers idle workers, run returns and the
                // thread ends, which trims extra workers started under load.
                if (srv.getPool().size() < srv.getMaxWorkers()) {
                    srv.getPool().addElement(this);
                } else {
                    return;
                }
            }
        }
    }

    /**
     * The "main" function of the worker that handles all necessary actions
     * on the connection.
     */
    private void handleClient() throws IOException {
        // getTimeout is in seconds, so 30 gives 30000 ms. A read blocked longer than that throws,
        // and the finally closes the socket.
        socket.setSoTimeout(srv.getTimeout() * 1000);
        socket.setTcpNoDelay(true);

        try {

            InternalRouter mgr;
            mgr = new InternalRouter();
            syslog.debug("Session established.");
            mgr.handle(new BufferedInputStream(socket.getInputStream()),new BufferedOutputStream(socket.getOutputStream()));
            syslog.debug("Request from Application System handled.");

        } catch (java.lang.Exception e) {
            syslog.error("EXCEPTION Trap:",e);
        } catch (java.lang.Error e) {
            syslog.error("ERROR Trap:",e);
        } finally { // Ensure we close the connection.
            try {
                socket.close();
            } catch (IOException ignored) {
            }

        }
    }
}
