/*
 * Checked exception with an optional message and no added state.
 */
package com.taltavia.appmod;

public class AppmodProtocolException extends Exception {
	public AppmodProtocolException() {
	}
	public AppmodProtocolException(String msg) {
		super(msg);
	}
}
