// Stand-in for the NGM roulette framework (part of the native table-game engine): plays a round on the game server.
package com.bralevo.ngm.games.common4.table.roulette.ui.common.model;

import com.bralevo.utils.concurrent.Callback;

public interface IRoundProcessor<R> {
	void playRound(Callback<R> callback);
}
