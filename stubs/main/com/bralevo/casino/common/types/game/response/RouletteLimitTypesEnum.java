// Stand-in for the game server's response types (com.bralevo.casino, part of the native table-game engine): the kinds of roulette limit.
package com.bralevo.casino.common.types.game.response;

public enum RouletteLimitTypesEnum {
	TABLE_LIMIT
}
