/*
 * Serves one client connection at a time on its own thread. run waits on the worker's own monitor
 * until setSocket stores a socket and notifies it. It then passes the socket streams to
 * ClientRegistry.register and closes the socket. Finally it re-enters the pool shared with RegSrv,
 * or lets its thread end when the pool already holds the configured number of idle workers.
 */
package com.taltavia.appmod;

import java.io.IOException;
import java.net.Socket;

import org.apache.log4j.Category;

class RegWorker extends RegSrv implements Runnable
{
  private Socket socket = null;
  private  static Category  syslog = Category.getInstance(RegWorker.class.getName())  ;

  public static String classVersion()
  {
        return "$"+"Id: RegSrv.java,v 2.1 2003/04/22 06:22:37 jdoe Exp $"+"";
  }

  RegWorker()
  {
    socket=null;
  }

  synchronized void setSocket(Socket s)
  {
    socket=s;
    notify();
  }

  /**
   * wait releases this lock, which lets setSocket enter and notify.
   */
  public synchronized void run()
  {
    while(true)
    {
      // The loop rechecks the socket after spurious wakeups and interrupts.
      while(socket==null)
      {
        try{
          wait();
        }catch(InterruptedException e){continue;}
      }
      try{
        handleClient();
      }catch(Exception e){syslog.error("run:"+e,e);e.printStackTrace();}
      // Clearing the socket makes the next pass block until a new connection arrives.
      socket=null;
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
    // The timeout is in seconds, so a value of 30 gives 30000 ms.
    socket.setSoTimeout(timeout*1000);
    socket.setTcpNoDelay(true);
    try
    {
      ClientRegistry regman = new ClientRegistry();
      syslog.debug("RegSrv:::Session established.");
      ClientRegistry.register(socket.getInputStream(), socket.getOutputStream());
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
      // The socket is closed whether registration succeeds or throws.
      socket.close();
    }
  }
}
