// Stand-in for the NGM roulette framework (part of the native table-game engine): the outcome of a roulette round.
package com.bralevo.ngm.games.common4.table.roulette.model;

import com.bralevo.ngm.games.common4.table.roulette.ui.common.model.IDealResult;

public class RouletteDealResult implements IDealResult {

	private final int number;
	private final long winAmount;

	public RouletteDealResult(int number, long winAmount) {
		this.number = number;
		this.winAmount = winAmount;
	}

	@Override
	public long getWinAmount() {
		return winAmount;
	}

	@Override
	public String toString() {
		return "number " + number + ", win " + winAmount;
	}
}
