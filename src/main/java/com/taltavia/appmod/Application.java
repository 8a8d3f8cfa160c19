/*
 * Contract for an application that takes XML strings, returns XML replies, saves raw data under a
 * document id and is closed after use.
 */
package com.taltavia.appmod;

public interface Application {
  String processXmlNewClientRequest(String xml) throws DAOException;
  String processXmlData(String xml) throws DAOException;
  void saveRawData(String docId, String rawData) throws DAOException;
  void close();
  String[] processXmlData(String xml, String docId) throws DAOException;
}
