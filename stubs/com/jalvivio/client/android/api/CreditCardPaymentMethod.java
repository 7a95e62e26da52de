/*
 * Stand-in for the loyalty service's client library (named in README.md): the card a recharge is
 * paid with.
 */
package com.jalvivio.client.android.api;

import java.io.Serializable;

/**
 * Settable card fields with no checks of their own; JalvivioAPI.recharge checks lengths, Luhn
 * digits and the expiry month and year.
 */
public class CreditCardPaymentMethod implements Serializable {
	private static final long serialVersionUID = 1L;

	private String cardHolderName;
	private String cardNumber;
	private String cardSecurityCode;
	private String cardType;
	private int expirationMonth;
	private int expirationYear;
	private boolean savedCard;

	public String getCardHolderName() {
		return cardHolderName;
	}

	public void setCardHolderName(String cardHolderName) {
		this.cardHolderName = cardHolderName;
	}

	public String getCardNumber() {
		return cardNumber;
	}

	public void setCardNumber(String cardNumber) {
		this.cardNumber = cardNumber;
	}

	public String getCardSecurityCode() {
		return cardSecurityCode;
	}

	public void setCardSecurityCode(String cardSecurityCode) {
		this.cardSecurityCode = cardSecurityCode;
	}

	public String getCardType() {
		return cardType;
	}

	public void setCardType(String cardType) {
		this.cardType = cardType;
	}

	public int getExpirationMonth() {
		return expirationMonth;
	}

	public void setExpirationMonth(int expirationMonth) {
		this.expirationMonth = expirationMonth;
	}

	public int getExpirationYear() {
		return expirationYear;
	}

	public void setExpirationYear(int expirationYear) {
		this.expirationYear = expirationYear;
	}

	public void setSavedCard(boolean savedCard) {
		this.savedCard = savedCard;
	}
}
