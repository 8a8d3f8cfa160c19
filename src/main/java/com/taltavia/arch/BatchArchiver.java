package com.taltavia.arch;

import com.taltavia.tools.Cfg;

import org.apache.log4j.Category;

/**
 * Daily archiver that hands the whole pass to a BatchArchiveMover.
 */
public abstract class BatchArchiver extends ArchiverFactory implements
    BatchArchiveMover {

  private static Category syslog = Category.getInstance(BatchArchiver.class.
      getName());

  /**
   * Creates a BatchArchiveMover.
   * Defined by inheriter.
   * @return BatchArchiveMover - batchArchiveMover
   * @exception ArchiveConnectException
   */
  public abstract BatchArchiveMover createArchiveMover() throws
      ArchiveConnectException;

  /**
   * Creates batch archive mover by invoking Class.forName(className).newInstance(),
   * className is read from the "persMgr" property.
   * @return BatchArchiveMover - BatchArchiveMover
   * @exception ArchiveConnectException
   */
  public BatchArchiveMover newArchiveMover() throws ArchiveConnectException {

    String className=null;
    try {
      className = Cfg.getProperty("persMgr");
      // The persMgr class must have a public no-arg constructor and implement BatchArchiveMover. A
      // missing property or a wrong type also ends as ArchiveConnectException.
      return (BatchArchiveMover) Class.forName(className).newInstance();
    }
    catch (Exception e) {
      syslog.error("newArchiveMover: Can't Initialize class: "+
                         className + " Exception : "+e, e);
      throw new ArchiveConnectException(
          "PerDocumentArchiver: Can't Initialize class: " + className);
    }
  }
}
