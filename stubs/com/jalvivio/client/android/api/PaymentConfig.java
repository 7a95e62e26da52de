/*
 * Stand-in for the loyalty service's client library (named in README.md): the payment settings of a
 * card template.
 */
package com.jalvivio.client.android.api;

import java.util.List;

public class PaymentConfig {
	private final List<CardTypeEntry> cardTypes;

	PaymentConfig(List<CardTypeEntry> cardTypes) {
		this.cardTypes = cardTypes;
	}

	public List<CardTypeEntry> getCardTypes() {
		return cardTypes;
	}
}
