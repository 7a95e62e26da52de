/*
 * Stand-in for the loyalty service's client library (named in README.md): the account's point and
 * reward balances.
 */
package com.jalvivio.client.android.api;

import java.util.List;

public class AccountInformation {
	private final List<Balance> pointBalances;
	private final List<Balance> rewardBalances;

	public AccountInformation(List<Balance> pointBalances, List<Balance> rewardBalances) {
		this.pointBalances = pointBalances;
		this.rewardBalances = rewardBalances;
	}

	public List<Balance> getPointBalances() {
		return pointBalances;
	}

	public List<Balance> getRewardBalances() {
		return rewardBalances;
	}
}
