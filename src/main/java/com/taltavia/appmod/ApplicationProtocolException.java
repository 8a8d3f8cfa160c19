/*
 * Checked exception with an optional message and no added state.
 */
package com.taltavia.appmod;

public class ApplicationProtocolException extends Exception {
	public ApplicationProtocolException() {
	}
	public ApplicationProtocolException(String msg) {
		super(msg);
	}
}
