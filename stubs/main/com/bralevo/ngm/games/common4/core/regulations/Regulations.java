// Stand-in for the NGM table-game framework (part of the native table-game engine): the regulations the licensee sets for the game.
package com.bralevo.ngm.games.common4.core.regulations;

public class Regulations {

	private final boolean forbidAutoplayMode;

	public Regulations(boolean forbidAutoplayMode) {
		this.forbidAutoplayMode = forbidAutoplayMode;
	}

	public boolean isForbidAutoplayMode() {
		return forbidAutoplayMode;
	}
}
