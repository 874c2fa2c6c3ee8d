// Stand-in for the NGM roulette framework (part of the native table-game engine): the outcome of a round.
package com.bralevo.ngm.games.common4.table.roulette.ui.common.model;

public interface IDealResult {
	long getWinAmount();
}
