// Stand-in for the NGM table-game framework (part of the native table-game engine): the game's data from the server;
// the stand-in server keeps no unfinished rounds, so no game comes back broken.
package com.bralevo.ngm.games.common4.core.model;

public class GameData {

	public boolean isBroken() {
		return false;
	}
}
