/*
 * Reusable connection handler. Its thread waits on the worker's own monitor until setSocket
 * supplies a socket, serves it through a new Router, and closes it. It then rejoins the server's
 * idle pool or ends if the pool is full.
 */
package com.taltavia.appmod;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.net.Socket;

import org.apache.log4j.Category;

public class Worker implements Runnable{

    /** Class syslog */
    private static Category syslog = Category.getInstance(Worker.class.getName());
	
	public static String classVersion(){
		return "$Id: Worker.java,v 2.4 2003/05/07 08:08:06 devuser Exp $";
	}

	/** Worker owner */
	private NetSrv srv = null;
    
    // should be filled-in externally by thread owner
    private Socket socket=null;

    public Worker( NetSrv srv){
        this.srv = srv;
    }

    private Worker(){}

    /**
     * run holds this monitor except while in wait(), so this method enters only when the worker is
     * idle or not yet started.
     */
    synchronized void setSocket( Socket sock){
        socket = sock;
        notify();
    }

    public synchronized void run(){

        while(true){
	        // The loop re-checks socket after every wakeup, and interrupts are ignored.
	        while(socket==null){
	            try{
	                wait();
	            }catch( InterruptedException ie){
	                continue;
	            }
	        }
            try {
                 handleClient();
            } catch ( Exception e){
                syslog.error("run: "+e, e);
                e.printStackTrace();
            }
            // Cleared before rejoining the pool so the next pass waits for a new socket.
            socket = null;
            // Uses the same lock as Srv's accept loop; returning ends the thread when the pool
            // already holds getMaxWorkers idle workers.
            synchronized( srv.getPool()){
                if( srv.getPool().size() < srv.getMaxWorkers())
                    srv.getPool().addElement( this);
                else
                    return;
            }
        }
    }
    private void handleClient() throws IOException{

		// The timeout is in seconds, so 30 becomes 30000 ms of read timeout.
		socket.setSoTimeout( srv.getTimeout()*1000);
        socket.setTcpNoDelay(true);
        try{
        	Router mgr = new Router();
        	syslog.info("::Session established.");
			mgr.handle(new BufferedInputStream(socket.getInputStream()),
			           new BufferedOutputStream(socket.getOutputStream()));
            syslog.info("::Client handled.");

        }catch(Exception e){
        	// Failures are only logged, so the worker thread survives and can be reused.
        	syslog.error("Worker:::EXCEPTION Trap:",
        		e
        		);
            
        }catch(Error e){
            syslog.error("Worker:::ERROR Trap:",
            	e
            	);
        }finally{
            try{
                // The socket is always closed, and a failure to close is ignored.
                socket.close();
            } catch( IOException ex){}
        }
    }
}
