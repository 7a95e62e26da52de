/*
 * Stand-in for the loyalty service's client library (named in README.md): one wallet's balance.
 */
package com.jalvivio.client.android.api;

import java.io.Serializable;
import java.math.BigDecimal;

public class Balance implements Serializable {
	private static final long serialVersionUID = 1L;

	private final int walletCode;
	private final BigDecimal balance;

	public Balance(int walletCode, BigDecimal balance) {
		this.walletCode = walletCode;
		this.balance = balance;
	}

	public int getWalletCode() {
		return walletCode;
	}

	public BigDecimal getBalance() {
		return balance;
	}
}
