package com.taltavia.arch;

import java.util.Date;

/**
 * Batch form of archiving: one call archives everything before the cutoff.
 */
public interface BatchArchiveMover{

  /**
   * Finds documents by valid period, moves them into the archive table
   * and deletes them from the initial table.
   * @param currentPeriod Date - documents inserted before this date are archived.
   * @exception ProcessArchiveException exception
   */
  public void moveToArch(Date currentPeriod) throws ProcessArchiveException;
}
