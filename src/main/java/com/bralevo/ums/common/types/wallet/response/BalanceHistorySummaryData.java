/*
 * Plain holder for four Money totals in a balance-history summary: bets, wins, deposits and
 * approved withdrawals. It has no base class or interface, only getters, setters and toString.
 */
package com.bralevo.ums.common.types.wallet.response;

import com.bralevo.ums.common.types.pojo.Money;

public class BalanceHistorySummaryData {
	/**
	 * All four totals start as null and stay that way until their setters are called, and nothing
	 * here checks one against another.
	 */
	private Money totalBets;
	private Money totalWins;
	private Money totalDeposits;
	private Money totalApprovedWithdraws;
	
	public Money getTotalBets() {
		return totalBets;
	}
	
	public void setTotalBets(Money totalBets) {
		this.totalBets = totalBets;
	}
	
	public Money getTotalWins() {
		return totalWins;
	}

	public void setTotalWins(Money totalWins) {
		this.totalWins = totalWins;
	}
	
	public Money getTotalDeposits() {
		return totalDeposits;
	}
	
	public void setTotalDeposits(Money totalDeposits) {
		this.totalDeposits = totalDeposits;
	}

	public Money getTotalApprovedWithdraws() {
		return totalApprovedWithdraws;
	}
	
	public void setTotalApprovedWithdraws(Money totalApprovedWithdraws) {
		this.totalApprovedWithdraws = totalApprovedWithdraws;
	}
	
	@Override
	public String toString() {
		// Null totals print as "null", and each non-null total is printed through its own
		// Money.toString.
		return "BalanceHistorySummaryData [totalBets=" + totalBets + ", totalWins=" + totalWins + ", totalDeposits="
				+ totalDeposits + ", totalApprovedWithdraws=" + totalApprovedWithdraws + "]";
	}
}
