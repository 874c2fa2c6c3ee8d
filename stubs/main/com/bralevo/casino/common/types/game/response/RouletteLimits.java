// Stand-in for the game server's response types (com.bralevo.casino, part of the native table-game engine): one roulette limit set, by kind.
package com.bralevo.casino.common.types.game.response;

import java.util.Map;

public class RouletteLimits {

	private final Map<RouletteLimitTypesEnum, LimitsData> limits;

	public RouletteLimits(Map<RouletteLimitTypesEnum, LimitsData> limits) {
		this.limits = limits;
	}

	public Map<RouletteLimitTypesEnum, LimitsData> getLimits() {
		return limits;
	}
}
