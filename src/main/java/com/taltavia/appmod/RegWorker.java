package com.taltavia.appmod;

import java.io.IOException;
import java.net.Socket;

import org.apache.log4j.Category;

class RegWorker extends RegSrv implements Runnable
{
  private Socket ss = null;
  private  static Category  syslog = Category.getInstance(RegWorker.class.getName())  ;

  public static String classVersion()
  {
        return "$"+"Id: RegSrv.java,v 2.1 2003/04/22 06:22:37 jdoe Exp $"+"";
  }

  RegWorker()
  {
    ss=null;
  }

  /**
   * The caller must first take this worker out of the idle pool. notify wakes the wait in run.
   */
  synchronized void setSocket(Socket s)
  {
    ss=s;
    notify();
  }

  public synchronized void run()
  {
    while(true)
    {
      while(ss==null)
      {
        try{
          // An interrupt only re-checks for a socket.
          wait();
        }catch(InterruptedException e){continue;}
      }
      try{
        handleClient();
      }catch(Exception e){syslog.error("run:"+e,e);e.printStackTrace();}
      // Clearing the socket makes the next pass wait. The idle pool holds at most workers entries;
      // extra threads end here.
      ss=null;
      // return to the idle pool, or terminate if the pool is already full
      synchronized(pool)
      {
        if( pool.size()<workers )
        {
          pool.addElement(this);
        }else{
          break;
        }
      }
    }
  }

  private void handleClient() throws IOException
  {
    // The timeout is in seconds: 60 gives 60000 ms.
    ss.setSoTimeout(timeout*1000);
    ss.setTcpNoDelay(true);
    try
    {
      ClientRegistry regman = new ClientRegistry();
      syslog.debug("RegSrv:::Session established.");
      ClientRegistry.register(ss.getInputStream(), ss.getOutputStream());
      syslog.debug("RegSrv:::Client handled.");
    } 
    catch(Exception e)
    {
      syslog.error("RegSrv:::EXCEPTION Trap:",e);
    }
    catch(Error e)
    {
      syslog.error("RegSrv:::ERROR Trap:",e);
    }
    finally
    {
      // Exceptions and Errors are both logged above, so the socket is always closed and the worker
      // keeps running.
      ss.close();
    }
  }
}
