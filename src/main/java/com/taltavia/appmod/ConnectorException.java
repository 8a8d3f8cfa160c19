package com.taltavia.appmod;

/**
 * Failure of an application system connector, with a message or the exception behind it.
 */
public class ConnectorException extends Exception {
	public ConnectorException(String msg) {
		super(msg);
	}
	public ConnectorException(Exception e) {
		super(e);
	}
}
