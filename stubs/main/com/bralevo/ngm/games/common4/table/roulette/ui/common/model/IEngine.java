// Stand-in for the NGM roulette framework (part of the native table-game engine): the bets on the table.
package com.bralevo.ngm.games.common4.table.roulette.ui.common.model;

public interface IEngine {
	/**
	 * Sends the bets on the table to the game server.
	 */
	void sendBet();

	long getTotalBet();

	void clearBet();
}
