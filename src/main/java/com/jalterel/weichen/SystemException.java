/*
 * Wraps either a message or a cause; both constructors turn null into a string.
 */
package com.jalterel.weichen;

/**
 * The app's checked exception for failed requests and unparsable data. The message is never
 * null, because callers hand it straight to Log.e.
 */
public class SystemException extends Exception {
	private static final long serialVersionUID = 1L;

	public SystemException(String message) {
		super(message == null ? "" : message);
	}

	public SystemException(Throwable cause) {
		// String.valueOf yields "null" for a null cause, so even then the message is not null.
		super(String.valueOf(cause), cause);
	}
}
