/*
 * Stand-in for the loyalty service's client library (named in README.md): a check-in's short card
 * number and when it expires.
 */
package com.jalvivio.client.android.api;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Date;

public class CheckinReply implements Serializable {
	private static final long serialVersionUID = 1L;

	private final String shortCardNumber;
	private final String printedCardNumber;
	private final Date expiration;

	CheckinReply(String shortCardNumber, String printedCardNumber, Date expiration) {
		this.shortCardNumber = shortCardNumber;
		this.printedCardNumber = printedCardNumber;
		this.expiration = expiration;
	}

	public String getShortCardNumber() {
		return shortCardNumber;
	}

	public String getPrintedCardNumber() {
		return printedCardNumber;
	}

	/** As "yyyy-MM-dd HH:mm:ss Z". */
	public String getExpirationTime() {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z").format(expiration);
	}

	Date getExpiration() {
		return expiration;
	}
}
