/*
 * Checked exception with an optional message and no added state.
 */
package com.taltavia.appmod;

public class AppmodDataFormatException extends Exception {
	public AppmodDataFormatException() {
	}
	public AppmodDataFormatException(String msg) {
		super(msg);
	}
}
