// Stand-in for the NGM roulette framework (part of the native table-game engine): the table's buttons.
package com.bralevo.ngm.games.common4.table.roulette.ui.common.controller;

import com.bralevo.ngm.games.common4.table.roulette.ui.controller.IController;

public interface IButtonsController extends IController {
	/**
	 * Refreshes which buttons are enabled from the table state.
	 */
	void update();
}
