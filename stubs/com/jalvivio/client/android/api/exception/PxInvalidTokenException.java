/*
 * Stand-in for the loyalty service's client library (named in README.md): the session's token is
 * no longer accepted. Not a PxException.
 */
package com.jalvivio.client.android.api.exception;

public class PxInvalidTokenException extends Exception {
	private static final long serialVersionUID = 1L;

	public PxInvalidTokenException(String message) {
		super(message);
	}
}
