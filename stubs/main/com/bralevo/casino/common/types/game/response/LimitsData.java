// Stand-in for the game server's response types (com.bralevo.casino, part of the native table-game engine): the lowest and highest total bet of a limit.
package com.bralevo.casino.common.types.game.response;

public class LimitsData {

	private final long min;
	private final long max;

	public LimitsData(long min, long max) {
		this.min = min;
		this.max = max;
	}

	public long getMin() {
		return min;
	}

	public long getMax() {
		return max;
	}
}
