// Stand-in for the NGM roulette framework (part of the native table-game engine): the game's sounds; this stand-in
// draws and plays nothing, so a reset has nothing to stop.
package com.bralevo.ngm.games.common4.table.roulette.ui.utils;

public class MediaManager {

	public void reset() {
	}
}
