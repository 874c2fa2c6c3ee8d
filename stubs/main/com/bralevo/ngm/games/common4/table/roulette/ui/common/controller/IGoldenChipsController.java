// Stand-in for the NGM roulette framework (part of the native table-game engine): the golden chips feature.
package com.bralevo.ngm.games.common4.table.roulette.ui.common.controller;

import com.bralevo.ngm.games.common4.table.roulette.ui.controller.IController;

public interface IGoldenChipsController extends IController {
	void updateAvailableGc();
}
