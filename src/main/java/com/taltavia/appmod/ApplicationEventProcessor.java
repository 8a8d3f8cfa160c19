package com.taltavia.appmod;

/**
 * Вариант №2: сервер - серверный коннектор.
 */
public interface ApplicationEventProcessor extends ApplicationConnector {

  /**
   * Обработчик входящего запроса
   */
  AppExtEvent processEvent(RequestEvent request) throws ConnectorException;

	/*
	 * Обработчик входящего xml запроса
	 */
	String[] processXmlEvent(String[] encodedDOMArray) throws ConnectorException;

}
