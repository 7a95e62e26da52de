/*
 * Stand-in for the loyalty service's client library (named in README.md): a card type that a card
 * template accepts.
 */
package com.jalvivio.client.android.api;

import java.io.Serializable;

public class CardTypeEntry implements Serializable {
	private static final long serialVersionUID = 1L;

	private final String code;
	private final String label;

	CardTypeEntry(String code, String label) {
		this.code = code;
		this.label = label;
	}

	public String getCode() {
		return code;
	}

	public String getLabel() {
		return label;
	}
}
