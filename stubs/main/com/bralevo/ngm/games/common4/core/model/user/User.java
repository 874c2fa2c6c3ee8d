// Stand-in for the NGM table-game framework (part of the native table-game engine): the player, with the balance the
// game server keeps and whether the game plays offline.
package com.bralevo.ngm.games.common4.core.model.user;

public class User {

	private final boolean offlineMode;
	private long balance;

	public User(long balance, boolean offlineMode) {
		this.balance = balance;
		this.offlineMode = offlineMode;
	}

	public boolean isOfflineMode() {
		return offlineMode;
	}

	public long getBalance() {
		return balance;
	}

	public void setBalance(long balance) {
		this.balance = balance;
	}
}
