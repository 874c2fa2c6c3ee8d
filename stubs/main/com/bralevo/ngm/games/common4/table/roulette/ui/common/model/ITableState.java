// Stand-in for the NGM roulette framework (part of the native table-game engine): the table's state: its game mode
// (autoplay while it runs) and its deal state ("betting" or "dealing").
package com.bralevo.ngm.games.common4.table.roulette.ui.common.model;

public interface ITableState {
	boolean isAutoplay();

	Object getGameMode();

	void removeCurrentMode();

	void nextDealState();

	String getDealState();
}
