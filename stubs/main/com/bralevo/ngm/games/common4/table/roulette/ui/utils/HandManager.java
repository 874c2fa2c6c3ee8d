// Stand-in for the NGM roulette framework (part of the native table-game engine): the animated dealer's hand; this stand-in
// draws and plays nothing, so a reset has nothing to stop.
package com.bralevo.ngm.games.common4.table.roulette.ui.utils;

public class HandManager {

	public void reset() {
	}
}
