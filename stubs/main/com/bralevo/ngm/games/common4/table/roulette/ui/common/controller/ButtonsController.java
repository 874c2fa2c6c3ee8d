// Stand-in for the NGM roulette framework (part of the native table-game engine): the table's
// buttons; this stand-in draws none, so there is nothing to refresh.
package com.bralevo.ngm.games.common4.table.roulette.ui.common.controller;

public class ButtonsController implements IButtonsController {

	@Override
	public void update() {
	}

	@Override
	public void onShow() {
	}

	@Override
	public void onHide() {
	}

	@Override
	public void reset() {
	}

	@Override
	public void destroy() {
	}
}
