/*
 * Base contract for connectors, offering only close, which may throw ConnectorException.
 */
package com.taltavia.appmod;

public interface ApplicationConnector {

	void close() throws ConnectorException;
}
