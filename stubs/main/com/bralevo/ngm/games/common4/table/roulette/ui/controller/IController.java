// Stand-in for the NGM roulette framework (part of the native table-game engine): a controller of part of the table UI.
package com.bralevo.ngm.games.common4.table.roulette.ui.controller;

public interface IController {
	void onShow();

	void onHide();

	void reset();

	void destroy();
}
