/*
 * Connector whose two processing methods both throw UnsupportedOperationException, which is
 * unchecked and not a ConnectorException, while close does nothing and never throws.
 */
package com.taltavia.appmod;

public class ApplicationEventProcessorSpi implements ApplicationEventProcessor {

	public ApplicationEventProcessorSpi() {
	}

	/**
	 * Обработчик входящего xml запроса
	 */
	public String[] processXmlEvent(String[] encodedDOMArray) throws ConnectorException {
		throw new UnsupportedOperationException("Method not implemented");
	}

	/**
	 * No state is held, so there is nothing to release.
	 */
	public void close() throws ConnectorException {
	}

	/**
	 * Обработчик входящего запроса
	 */
	public AppExtEvent processEvent(RequestEvent request) throws ConnectorException {
		throw new UnsupportedOperationException("Method not implemented");
	}
}
