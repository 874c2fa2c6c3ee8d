// Stand-in for the NGM roulette framework (part of the native table-game engine): autoplay, with the spins it has left.
package com.bralevo.ngm.games.common4.table.roulette.model.state.mode;

public class AutoplayGameMode {

	private int spinsLeft;

	public AutoplayGameMode(int spins) {
		spinsLeft = spins;
	}

	public int getSpinsLeft() {
		return spinsLeft;
	}

	public void spinDealt() {
		spinsLeft--;
	}
}
