package com.taltavia.appmod;

/**
 * Вариант №1: клиент - клиент коннектор.
 */
public interface ApplicationEventIssuer extends ApplicationConnector {

  /**
   * Геенерация новойго обобщенного запроса
   */
  AppIntEvent createEvent() throws ConnectorException;

  /**
   * Обработчик нового ответа
   */
  void acceptEvent(ResponseEvent response) throws ConnectorException;

  /**
   * XML form of acceptEvent, taking an array of encoded DOM strings.
   */
  void acceptXmlEvent(String[] encodedDOMArray) throws ConnectorException;

  /**
   * XML form of createEvent.
   */
  String[] createXmlEvent() throws ConnectorException;
}
