// Stand-in for the NGM roulette framework (part of the native table-game engine): the roulette's bet table, with
// straight-up bets on the numbers 0 to 36 (35 to 1).
package com.bralevo.ngm.games.common4.table.roulette.model;

import com.bralevo.ngm.games.common4.core.context.GameContext;
import com.bralevo.ngm.games.common4.core.model.user.User;
import com.bralevo.ngm.games.common4.table.roulette.ui.common.model.IEngine;

import java.util.HashMap;
import java.util.Map;

public class RouletteEngine implements IEngine {

	private final Map<Integer, Long> bets = new HashMap<>();
	private Map<Integer, Long> sentBets = new HashMap<>();

	public void placeBet(int number, long amount) {
		bets.merge(number, amount, Long::sum);
	}

	@Override
	public long getTotalBet() {
		long total = 0;
		for (long amount : bets.values()) {
			total += amount;
		}
		return total;
	}

	/**
	 * The bets stay on the table for the next round; the stake leaves the balance.
	 */
	@Override
	public void sendBet() {
		sentBets = new HashMap<>(bets);
		User user = GameContext.user();
		user.setBalance(user.getBalance() - getTotalBet());
	}

	@Override
	public void clearBet() {
		bets.clear();
	}

	public void reset() {
		bets.clear();
		sentBets.clear();
	}

	/**
	 * What the sent bets return when the ball lands on the number, stakes included.
	 */
	public long winOn(int number) {
		Long stake = sentBets.get(number);
		return stake == null ? 0 : stake * 36;
	}
}
