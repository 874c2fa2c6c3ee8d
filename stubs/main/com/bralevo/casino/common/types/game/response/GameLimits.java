// Stand-in for the game server's response types (com.bralevo.casino, part of the native table-game engine): the limit sets a table offers.
package com.bralevo.casino.common.types.game.response;

import java.util.List;

public class GameLimits {

	private final List<RouletteLimits> rouletteLimits;

	public GameLimits(List<RouletteLimits> rouletteLimits) {
		this.rouletteLimits = rouletteLimits;
	}

	public List<RouletteLimits> getRouletteLimits() {
		return rouletteLimits;
	}
}
