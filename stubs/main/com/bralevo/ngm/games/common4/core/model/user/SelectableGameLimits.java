// Stand-in for the NGM table-game framework (part of the native table-game engine): the table's limit sets, one of
// which the player selects, and the coin sizes they allow.
package com.bralevo.ngm.games.common4.core.model.user;

import com.bralevo.casino.common.types.game.response.GameLimits;

import java.util.List;

public class SelectableGameLimits<T> {

	private final GameLimits limits;
	private final List<Long> coinSizes;
	private T selected;

	public SelectableGameLimits(GameLimits limits, List<Long> coinSizes) {
		this.limits = limits;
		this.coinSizes = coinSizes;
	}

	public GameLimits get() {
		return limits;
	}

	public boolean isSelected() {
		return selected != null;
	}

	public T getSelected() {
		return selected;
	}

	public void select(T selected) {
		this.selected = selected;
	}

	public List<Long> getCoinSizes() {
		return coinSizes;
	}
}
