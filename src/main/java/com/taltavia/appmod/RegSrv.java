/*
 * Runs a TCP registration server that reads its timeout and minimum worker count from
 * configuration, sends standard error to a log file and pre-starts a pool of idle RegWorker
 * threads. It then accepts connections forever. Each socket goes to the first idle worker in the
 * shared pool vector, or to a newly started extra worker when the pool is empty. Workers return
 * themselves to the pool after serving, so every access to the pool is synchronized on the vector.
 */
package com.taltavia.appmod;

import com.taltavia.tools.Cfg;
import com.taltavia.tools.LogStream;
import com.taltavia.tools.Syslog;

import java.io.File;
import java.io.IOException;
import java.net.BindException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Vector;

import org.apache.log4j.Category;

public class RegSrv implements AppConstants, Runnable
{
  private  static Category  syslog = Category.getInstance(RegSrv.class.getName())  ;
  static int timeout=0;
  static int workers=5;

  static Vector pool = new Vector();

  /**
   * Raises values below the floors: a timeout of 20 or less, including an unset 0, becomes
   * PROT_TIMEOUT, and fewer than 5 workers becomes 5. A non-numeric value throws and ends main.
   */
  static void loadProps()throws IOException
  {
      String value=Cfg.getProperty("NET_TIMEOUT");
      if(value!=null) timeout=Integer.parseInt(value);
      value=Cfg.getProperty("MIN_THREAD");
      if(value!=null) workers=Integer.parseInt(value);

      if(timeout<=20)timeout=PROT_TIMEOUT;
      if(workers<5)workers=5;
  }
  static void printProps()
  {
    syslog.info("RegSrv:::timeout="+timeout);
    syslog.info("RegSrv:::threads="+workers);
  }

  public static void main(String[] args)
  {
    int port=0;
    try
    {
      if(System.getProperty("VERSION")!=null)
      {
        System.out.println(":::Version check not supported yet.");
        System.exit(0);
      }
      loadProps();
      printProps();
      // A REG_PORT system property overrides the configured REG_PORT, which defaults to 8588.
      port=Integer.parseInt(System.getProperty("REG_PORT",Cfg.getProperty("REG_PORT","8588")));

      try
      {
        // The log path is APPMODDIR/LOGSDIR/APPMOD_LOG, and the file name defaults to "server".
        String log_file = Cfg.getProperty("APPMODDIR","") + File.separator + Cfg.getProperty("LOGSDIR") + File.separator+Cfg.getProperty("APPMOD_LOG","server");
        System.setErr(new LogStream(log_file));
        // The DEBUG level is also taken from the system property first, then configuration, then
        // 0.
        Syslog.setLevel(Integer.parseInt(System.getProperty("DEBUG", Cfg.getProperty("DEBUG","0"))));
      }catch(Exception e){
        System.err.println("Log init failed:"+e.toString());
        System.exit(-1);
      }

      syslog.info(":::Registration Module ("+classVersion()+") is started. Listen on port "+ port);
      RegWorker w;
      // pre-start the minimal set of idle workers
      for(int i=0;i<workers;i++)
      {
        w = new RegWorker();
        new Thread(w,"worker #"+i).start();
        pool.addElement(w);
      }
      ServerSocket ss = null;
      try
      {
        // A bind failure is taken to mean another instance holds the port, and the process exits
        // with -2.
        ss = new ServerSocket(port);
      }catch(BindException e)
      {
        syslog.error("RegSrv:::Registration Module already running? "+e.toString());
        System.exit(-2);
      }

      while(true)
      {
        Socket s=ss.accept();
        // The lock is needed because workers add themselves back to the pool from their own
        // threads.
        synchronized(pool)
        {
          // no idle worker left: spawn an extra one for this connection
          if( pool.isEmpty() )
          {
            // The extra worker is not pooled here; after serving it joins the pool only if the
            // pool is below the worker count.
            w= new RegWorker();
            w.setSocket(s);
            (new Thread(w,"additional worker")).start();
          }else{
             // The oldest idle worker is taken, and setSocket wakes its waiting thread.
             w=(RegWorker)pool.elementAt(0);
             pool.removeElementAt(0);
            w.setSocket(s);
          }
        }
      }
    }catch(Exception e){
      syslog.error("Abnormal termination. Contact Acme.",e);
    }
    // This is reached only when the accept loop throws, and the process exits with -3.
    System.exit(-3);
  }

  public static String classVersion()
  {
        return "$"+"Id: RegSrv.java,v 2.1 2003/04/22 06:22:37 jdoe Exp $"+"";
  }

  /**
   * Running an instance starts the whole server.
   */
  public void run(){ main(null); }

}
