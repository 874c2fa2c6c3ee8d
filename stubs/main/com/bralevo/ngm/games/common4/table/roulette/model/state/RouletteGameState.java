// Stand-in for the NGM roulette framework (part of the native table-game engine): the roulette table's state; a deal
// made in autoplay uses one of its spins.
package com.bralevo.ngm.games.common4.table.roulette.model.state;

import com.bralevo.ngm.games.common4.table.roulette.model.state.mode.AutoplayGameMode;
import com.bralevo.ngm.games.common4.table.roulette.ui.common.model.ITableState;

public class RouletteGameState implements ITableState {

	private AutoplayGameMode mode;
	private String dealState = "betting";

	public void setGameMode(AutoplayGameMode mode) {
		this.mode = mode;
	}

	@Override
	public boolean isAutoplay() {
		return mode != null;
	}

	@Override
	public Object getGameMode() {
		return mode;
	}

	@Override
	public void removeCurrentMode() {
		mode = null;
	}

	@Override
	public void nextDealState() {
		if ("betting".equals(dealState)) {
			dealState = "dealing";
			if (mode != null) {
				mode.spinDealt();
			}
		} else {
			dealState = "betting";
		}
	}

	@Override
	public String getDealState() {
		return dealState;
	}
}
