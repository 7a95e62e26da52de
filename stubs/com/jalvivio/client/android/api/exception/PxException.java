/*
 * Stand-in for the loyalty service's client library (named in README.md): the service's refusal.
 */
package com.jalvivio.client.android.api.exception;

public class PxException extends Exception {
	private static final long serialVersionUID = 1L;

	public PxException(String message) {
		super(message);
	}
}
