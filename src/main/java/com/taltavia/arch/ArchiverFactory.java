package com.taltavia.arch;

import com.taltavia.tools.Cfg;

import java.util.Date;

import org.apache.log4j.Category;

public abstract class ArchiverFactory implements Runnable {
  private static final long SECINDAY = 86400L;
  private static final long MILSECINDAY = 86400000L;

  /**
   * Holds the most recently created instance; run() drives this one, not this.
   */
  private static ArchiverFactory af = null;
  private static Category syslog =
      Category.getInstance(ArchiverFactory.class.getName());

  /**
   * Analog of Singleton pattern
   *
   * @param className - class name of the archiver to instantiate
   * @return ArchiverFactory - instance
   * @exception ClassNotFoundException
   * @exception InstantiationException
   * @exception IllegalAccessException
   */
  public static ArchiverFactory getInstance(String className) throws
      ClassNotFoundException, InstantiationException, IllegalAccessException{
    try{
      // Every call replaces af, so the last class loaded wins for all running threads. The class
      // needs a public no-arg constructor.
      af = (ArchiverFactory) Class.forName(className).newInstance();
    }
    catch (Exception ace){
      syslog.error("ArchiveConnectException " + ace, ace);
      // Every failure, including ClassNotFoundException, is reported as InstantiationException.
      throw new InstantiationException("ArchiveFactory::getInstance: "+
      "Exception is some classes instatiating failed");
    }
    return af;
  }

  /**
   * This is a basic method. Call by(from)run method.
   * Have to be defined for any inheriter.
   * @param fromPeriod - date till cutting offs are allows
   * @exception ProcessArchiveException - occurse in case of archiveMover
   *               or approver fails
   */
  public abstract void moveToArch(Date fromPeriod) throws ProcessArchiveException;

  /**
   * Runs moveToArch (archiving process) once a day.
   * IDUP_SIGN_TIME - delta time in seconds; documents older than
   * now minus this delta are archived.
   * A delta less than 1day (86400-seconds) is raised to 1day.
   */
  public void run() {
    // run() works only after getInstance has succeeded at least once.
    if(af==null){
      syslog.error("run:Class Not Initialized!");
      return;
    }
    String delta = Cfg.getProperty("IDUP_SIGN_TIME");
    long del = 0;

    if (delta == null) {
      syslog.warn("run:No IDUP_SIGN_TIME environment variable found. "+
      "Archiver is stopped.");
      return;
    }
    try {
      del = Long.parseLong(delta);
      if (del < 0){
        syslog.error("run:Invalid IDUP_SIGN_TIME value (<0)." +
        "Archiver is stopped.");
        return;
      }
   // Example: IDUP_SIGN_TIME=3600 or 0 becomes 86400, so only documents older than one day are
   // archived.
   if(del<SECINDAY){
     del = SECINDAY;
     syslog.warn("run:time delta < 1day, Archiver use : time  "+(new
                 Date((new Date().getTime())-(del*1000))));
   }
  }
	catch (NumberFormatException e) {
		syslog.error("run:Invalid IDUP_SIGN_TIME value. Can't parse:" + e);
		syslog.error("run:is stopped.");
      return;
    }

    syslog.debug("run:Archiver is started.");

    Date arch_time=null;
    while (true) {
      try{
        // The cutoff is recomputed on each pass; with del=86400 every pass archives documents
        // older than 24 hours at that moment.
        arch_time = new Date((new Date().getTime()) - (del * 1000));
        af.moveToArch(arch_time);
        syslog.debug("run:Next activity up at " +
                         new Date((new Date().getTime()) + MILSECINDAY));
        // The 24-hour pause starts after the pass ends, so start times drift later by each pass's
        // run time.
        Thread.currentThread().sleep(MILSECINDAY);
      }
      catch (ProcessArchiveException pae){
        syslog.error("run:ProcessArchiveException:" + pae, pae);
        /** @todo - add here alert message */
        syslog.warn("ArchiverFactory is stopped.");

        // A failed pass stops the loop for good and nothing restarts it.
        break;
      }
      catch (InterruptedException ie){
        // Interruption does not stop the loop; the next pass starts at once.
        syslog.error("run:InterruptedException" + ie);
      }
    }
  }
}
