package com.bralevo.ngm.games.common4.table.roulette.ui.stage;

import com.bralevo.casino.common.types.game.response.LimitsData;
import com.bralevo.ngm.games.common4.core.context.GameContext;
import com.bralevo.ngm.games.common4.table.roulette.model.state.mode.AutoplayGameMode;
import com.bralevo.ngm.games.common4.table.roulette.project.RouletteGame;
import com.bralevo.ngm.games.common4.table.roulette.ui.common.controller.BottomPanelController;
import com.bralevo.ngm.games.common4.table.roulette.ui.common.controller.ButtonsController;
import com.bralevo.ngm.games.common4.table.roulette.ui.common.controller.IBottomPanelController;
import com.bralevo.ngm.games.common4.table.roulette.ui.common.controller.IButtonsController;
import com.bralevo.ngm.games.common4.table.roulette.ui.common.controller.IGoldenChipsController;
import com.bralevo.ngm.games.common4.table.roulette.ui.common.model.IDealResult;
import com.bralevo.ngm.games.common4.table.roulette.ui.common.model.IEngine;
import com.bralevo.ngm.games.common4.table.roulette.ui.common.model.IRoundProcessor;
import com.bralevo.ngm.games.common4.table.roulette.ui.common.model.ITableState;
import com.bralevo.ngm.games.common4.table.roulette.ui.common.stage.BaseTableScene;
import com.bralevo.ngm.games.common4.table.roulette.ui.common.stage.BaseTableView;

/**
 * The roulette table scene: deals the bets on the table through the game's engine and round
 * processor, and plays autoplay for the number of spins the player chose.
 */
public class RouletteScene extends BaseTableScene<BaseTableView, IDealResult> {

	/**
	 * The count from startAutoplay(int), read when the platform allows autoplay; it is 0 if
	 * autoplay starts another way.
	 */
	private int autoplaySpins;

	/**
	 * Starts autoplay of the given number of spins once the platform allows it.
	 */
	public void startAutoplay(int spins) {
		autoplaySpins = spins;
		startAutoplay();
	}

	@Override
	protected void onAutoplayAllowed() {
		// The autoplay mode is set before super runs, so the base scene already sees autoplay.
		RouletteGame.state().setGameMode(new AutoplayGameMode(autoplaySpins));
		super.onAutoplayAllowed();
		// The first spin is dealt right away; a refusal stops autoplay through deal below.
		deal();
	}

	@Override
	protected void onAutoplayFinished() {
		cp.autoPlayStopped();
		cp.setMenuState(true, true);
	}

	/**
	 * Autoplay stops when the limits or the balance refuse its next spin.
	 */
	@Override
	protected boolean deal() {
		boolean dealt = super.deal();
		// A refused deal outside autoplay just returns false.
		if (!dealt && state().isAutoplay()) {
			stopAutoplay();
		}
		return dealt;
	}

	@Override
	protected boolean isDealAllowed() {
		long bet = engine().getTotalBet();
		LimitsData limits = RouletteGame.tableLimits();
		// Example: with limits 1 to 1000 and a balance of 500, a bet of 600 is refused by the
		// balance and 1200 by the limits; a bet of 0 is never dealt. Dealing is allowed only in
		// the "betting" state.
		return "betting".equals(state().getDealState()) && bet > 0 && bet <= GameContext.user().getBalance()
				&& (limits == null || bet >= limits.getMin() && bet <= limits.getMax());
	}

	@Override
	protected void onDealSucceed(IDealResult result) {
		super.onDealSucceed(result);
		// The deal state moves on before the round finishes and the win is shown.
		state().nextDealState();
		onDealFinished(result);
		showWin(result);
	}

	@Override
	protected IButtonsController createButtonsController() {
		return new ButtonsController();
	}

	@Override
	protected IBottomPanelController createBottomPanelController() {
		return new BottomPanelController();
	}

	/**
	 * Not called: this roulette's configuration lists no golden chips.
	 */
	@Override
	protected IGoldenChipsController createGoldenChipsController() {
		return null;
	}

	@Override
	protected IRoundProcessor<IDealResult> roundProcessor() {
		// The engine, round processor and state come from RouletteGame on every call, so they
		// follow whatever RouletteCore set.
		return RouletteGame.roundProcessor();
	}

	@Override
	protected IEngine engine() {
		return RouletteGame.engine();
	}

	@Override
	protected ITableState state() {
		return RouletteGame.state();
	}
}
