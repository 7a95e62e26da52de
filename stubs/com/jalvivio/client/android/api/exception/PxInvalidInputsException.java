/*
 * Stand-in for the loyalty service's client library (named in README.md): a request whose fields
 * were refused, with the error codes by field path (such as "creditCard/cardNumber").
 */
package com.jalvivio.client.android.api.exception;

import java.util.List;
import java.util.Map;

public class PxInvalidInputsException extends PxException {
	private static final long serialVersionUID = 1L;

	private final Map<String, List<String>> errorsByField;

	public PxInvalidInputsException(String message, Map<String, List<String>> errorsByField) {
		super(message);
		this.errorsByField = errorsByField;
	}

	public Map<String, List<String>> getErrorsByField() {
		return errorsByField;
	}
}
