/*
 * Checked exception with an optional message and no added behavior.
 */
package com.taltavia.appmod;

public class UnknownClientException extends Exception
	{
	public UnknownClientException() {
		super();
	}

	public UnknownClientException(String msg) {
		super(msg);
	}
}
