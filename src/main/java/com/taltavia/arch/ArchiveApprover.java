package com.taltavia.arch;

/**
 * Decides for each document whether it may go to the archive.
 */
public interface ArchiveApprover {
  // проверить возможность перемещения документа в архив
  boolean isMoveApproved(String docID) throws ProcessArchiveException;
}
