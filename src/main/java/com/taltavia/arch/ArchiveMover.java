package com.taltavia.arch;

import java.util.Collection;
import java.util.Date;

/**
 * Per-document archiving: list the expired docIDs, then move each one.
 */
public interface ArchiveMover {
  // получить коллекцию docID документов подлежащих архивации
  public Collection getExpiredDocuments(Date arch_date) throws ProcessArchiveException;

  // переместить документ в архив
  public void moveExpiredDocument(String docID) throws ProcessArchiveException;
}
