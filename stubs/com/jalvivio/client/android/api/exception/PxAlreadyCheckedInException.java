/*
 * Stand-in for the loyalty service's client library (named in README.md): a check-in at a place
 * where the account's check-in is still live, with that check-in's short card number and expiration.
 */
package com.jalvivio.client.android.api.exception;

import java.util.Date;

public class PxAlreadyCheckedInException extends PxException {
	private static final long serialVersionUID = 1L;

	private final String shortCardNumber;
	private final Date expiration;

	public PxAlreadyCheckedInException(String message, String shortCardNumber, Date expiration) {
		super(message);
		this.shortCardNumber = shortCardNumber;
		this.expiration = expiration;
	}

	public String getShortCardNumber() {
		return shortCardNumber;
	}

	public Date getExpiration() {
		return expiration;
	}
}
