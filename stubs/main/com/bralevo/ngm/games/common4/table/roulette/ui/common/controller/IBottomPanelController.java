// Stand-in for the NGM roulette framework (part of the native table-game engine): the bottom panel (messages, bet, win, balance).
package com.bralevo.ngm.games.common4.table.roulette.ui.common.controller;

import com.bralevo.ngm.games.common4.table.roulette.ui.controller.IController;
import com.bralevo.ngm.games.common4.table.roulette.ui.widget.bottompanel.MessagePanel;

public interface IBottomPanelController extends IController {
	void stopAutoplay(Runnable onStopped);

	void showMessage(MessagePanel.Message message);

	void updateBet(long totalBet);

	void showWin(long win, Runnable onShown);
}
