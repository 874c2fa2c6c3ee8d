// Stand-in for the NGM roulette framework (part of the native table-game engine): the bottom panel; this stand-in
// draws nothing and keeps the message, win and balance it shows.
package com.bralevo.ngm.games.common4.table.roulette.ui.common.controller;

import com.bralevo.ngm.games.common4.core.context.GameContext;
import com.bralevo.ngm.games.common4.core.events.UpdateBalanceEvent;
import com.bralevo.ngm.games.common4.table.roulette.ui.widget.bottompanel.MessagePanel;
import com.bralevo.ngm.uicore.project.Events;
import com.bralevo.utils.concurrent.HandlerRegistration;

public class BottomPanelController implements IBottomPanelController {

	private HandlerRegistration balanceHandler;
	private MessagePanel.Message message = MessagePanel.Message.PLACE_YOUR_BETS;
	private long win;
	private long balance;

	@Override
	public void onShow() {
		balance = GameContext.user().getBalance();
		balanceHandler = Events.addHandler(UpdateBalanceEvent.class, e -> balance = GameContext.user().getBalance());
	}

	@Override
	public void onHide() {
		if (balanceHandler != null) {
			balanceHandler.removeHandler();
			balanceHandler = null;
		}
	}

	@Override
	public void reset() {
		win = 0;
		message = MessagePanel.Message.PLACE_YOUR_BETS;
	}

	@Override
	public void destroy() {
	}

	/**
	 * No autoplay counter is animated here, so the panel is done at once.
	 */
	@Override
	public void stopAutoplay(Runnable onStopped) {
		onStopped.run();
	}

	@Override
	public void showMessage(MessagePanel.Message message) {
		this.message = message;
	}

	/**
	 * The total bet is not shown here.
	 */
	@Override
	public void updateBet(long totalBet) {
	}

	@Override
	public void showWin(long win, Runnable onShown) {
		this.win = win;
		onShown.run();
	}

	public MessagePanel.Message getMessage() {
		return message;
	}

	public long getWin() {
		return win;
	}

	public long getBalance() {
		return balance;
	}
}
