/*
 * Stand-in for the loyalty service's client library (named in README.md): the signed-in session's
 * card.
 */
package com.jalvivio.client.android.api;

import java.io.Serializable;

public class TokenInfo implements Serializable {
	private static final long serialVersionUID = 1L;

	private final String printedCardNumber;

	TokenInfo(String printedCardNumber) {
		this.printedCardNumber = printedCardNumber;
	}

	public String getPrintedCardNumber() {
		return printedCardNumber;
	}
}
