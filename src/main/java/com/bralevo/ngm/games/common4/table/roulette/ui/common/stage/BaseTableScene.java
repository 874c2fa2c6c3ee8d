/*
 * Base scene for table games that wires platform events, settings and controllers in init, then
 * runs the bet round. deal sends the bet, blocks the UI, advances the deal state and asks the
 * round processor to play. The processor's callback releases the UI and passes control to the
 * success or failure hooks. Autoplay spins are chained through the callback handed to showWin,
 * which deals again while spins remain. Subclasses supply the controllers, engine, state, round
 * processor and deal check; controllers are shown, hidden, reset and destroyed in list order.
 */
package com.bralevo.ngm.games.common4.table.roulette.ui.common.stage;

import com.bralevo.ngm.games.common4.core.context.GameContext;
import com.bralevo.ngm.games.common4.core.events.UpdateBalanceEvent;
import com.bralevo.ngm.games.common4.core.model.user.SelectableGameLimits;
import com.bralevo.ngm.games.common4.core.platform.IPlatformMessenger;
import com.bralevo.ngm.games.common4.core.platform.PlatformMSGValues;
import com.bralevo.ngm.games.common4.core.platform.events.ShowSettingsEvent;
import com.bralevo.ngm.games.common4.core.platform.events.StopAutoPlayEvent;
import com.bralevo.ngm.games.common4.core.ui.debug.CheatSection;
import com.bralevo.ngm.games.common4.core.ui.stage.BaseMainScene;
import com.bralevo.ngm.games.common4.table.model.config.TableGameConfiguration;
import com.bralevo.ngm.games.common4.table.project.TableGame;
import com.bralevo.ngm.games.common4.table.roulette.model.state.mode.AutoplayGameMode;
import com.bralevo.ngm.games.common4.table.roulette.project.RouletteGame;
import com.bralevo.ngm.games.common4.table.roulette.ui.common.controller.IBottomPanelController;
import com.bralevo.ngm.games.common4.table.roulette.ui.common.controller.IButtonsController;
import com.bralevo.ngm.games.common4.table.roulette.ui.common.controller.IGoldenChipsController;
import com.bralevo.ngm.games.common4.table.roulette.ui.common.model.IDealResult;
import com.bralevo.ngm.games.common4.table.roulette.ui.common.model.IEngine;
import com.bralevo.ngm.games.common4.table.roulette.ui.common.model.IRoundProcessor;
import com.bralevo.ngm.games.common4.table.roulette.ui.common.model.ITableState;
import com.bralevo.ngm.games.common4.table.roulette.ui.controller.IController;
import com.bralevo.ngm.games.common4.table.roulette.ui.widget.bottompanel.MessagePanel;
import com.bralevo.ngm.games.common4.table.ui.stage.LimitsScene;
import com.bralevo.ngm.uicore.events.common.ActionEvent;
import com.bralevo.ngm.uicore.module.debug.Debug;
import com.bralevo.ngm.uicore.project.Events;
import com.bralevo.ngm.uicore.project.Scenes;
import com.bralevo.ngm.uicore.project.Stage;
import com.bralevo.ngm.uicore.stage.Scene;
import com.bralevo.utils.binding.listeners.InvalidationListener;
import com.bralevo.utils.binding.properties.StringProperty;
import com.bralevo.utils.concurrent.Callback;
import com.bralevo.utils.concurrent.Handler;
import com.bralevo.utils.concurrent.HandlerRegistration;
import com.bralevo.utils.log.Log;
import com.bralevo.utils.log.Logger;

import java.util.ArrayList;
import java.util.List;

/**
 * V is the view type and R the deal result delivered to the deal callback.
 */
public abstract class BaseTableScene<V extends BaseTableView, R extends IDealResult> extends BaseMainScene<V> {

	protected final Log log = Logger.getLogger(BaseTableScene.class);

	/**
	 * Read at construction, so the base context must already hold a TableGameConfiguration when
	 * the scene is created.
	 */
	protected final TableGameConfiguration config = (TableGameConfiguration) GameContext.config();
	protected final IPlatformMessenger cp = GameContext.cp();

	protected IButtonsController buttonsController;
	protected IBottomPanelController bpController;
	protected IGoldenChipsController gcController;

	/**
	 * Built once in init and reused for every round passed to the round processor.
	 */
	protected Callback<R> dealCallback;
	protected Runnable autoplayCallback;

	/**
	 * Holds the controllers in registration order: buttons, then bottom panel, then golden chips
	 * when supported.
	 */
	protected final List<IController> controllers = new ArrayList<IController>();

	protected Scene<?> limitsOverlay;

	@Override
	public void init() {
		super.init();

		configurePlatform();
		configureSettings();
		configureEngine();

		// Both callbacks are built before any controller is created.
		dealCallback = createDealCallback();
		autoplayCallback = createAutoplayCallback();

		buttonsController = addController(createButtonsController());
		bpController = addController(createBottomPanelController());

		// When the feature is unsupported, gcController stays null; onBetUpdated checks for this.
		if (isGCSupported()) {
			gcController = addController(createGoldenChipsController());
		}
	}

	protected boolean isGCSupported() {
		return RouletteGame.config().isFeatureSupported("golden_chips");
	}

	protected boolean isAutoplayAllowed() {
		return !GameContext.regulations().isForbidAutoplayMode();
	}

	/**
	 * The unchecked cast lets the result be assigned to a specific controller field; a mismatched
	 * target type fails with ClassCastException at the assignment.
	 */
	protected <T extends IController> T addController(IController controller) {
		controllers.add(controller);
		return (T) controller;
	}


	@Override
	protected void configurePlatform() {
		super.configurePlatform();

		if (config.isSettingsEnabled()) {
			// Added through addRegistration so the inherited handler list holds it; it is
			// registered only when settings are enabled.
			addRegistration(Events.addHandler(ShowSettingsEvent.class, new Handler<ShowSettingsEvent>() {
				@Override
				public void handle(ShowSettingsEvent event) {
					showSettings();
				}
			}));
		}

		if (isAutoplayAllowed()) {
			// on stop autoplay has to be received by the game from platform
			addRegistration(Events.addHandler(StopAutoPlayEvent.class, new Handler<StopAutoPlayEvent>() {
				@Override
				public void handle(StopAutoPlayEvent event) {
					log.debug("StopAutoplayEvent received");
					stopAutoplay();
				}
			}));
		}
	}

	protected void addRegistration(HandlerRegistration registration) {
		// handlers is inherited from the base main scene.
		handlers.add(registration);
	}


	protected void configureSettings() {
		// configure settings
		if (config.isSettingsEnabled()) {
			// The listener follows later colour changes; the direct call below applies the current
			// colour at once, since the listener fires only on invalidation.
			TableGame.settings().getTableColorProperty().addListener(new InvalidationListener<StringProperty>() {
				@Override
				public void invalidated(StringProperty property) {
					changeTableBg(property.getValue());
				}
			});
			changeTableBg(TableGame.settings().getTableColor());
		}
	}

	/**
	 * Does nothing here; overrides receive the colour string from the settings.
	 */
	protected void changeTableBg(String color) {
	}


	@Override
	public void onShow() {
		super.onShow();

		// init controllers
		for (IController c : controllers) {
			c.onShow();
		}

		// overlay with limit selector
		if (!((SelectableGameLimits) GameContext.limits()).isSelected()) {
			showLimits();
		} else if (GameContext.gameData().isBroken()) {
			processBrokenGame();
		}
	}

	@Override
	public void onHide() {
		super.onHide();
		// Closes the limits overlay before the controllers hide; this does nothing if no overlay
		// is open.
		hideLimits();
		for (IController c : controllers) {
			c.onHide();
		}
	}

	@Override
	public void destroy() {
		// Every controller is reset before any is destroyed, and the base scene is destroyed last.
		for (IController c : controllers) {
			c.reset();
		}
		for (IController c : controllers) {
			c.destroy();
		}
		super.destroy();
	}


	//
	// AUTOPLAY & GAME LOGIC
	//

	protected Runnable createAutoplayCallback() {
		// Passed to showWin, so it runs after the win display and decides whether another autoplay
		// spin starts.
		return new Runnable() {
			@Override
			public void run() {
				prepareNextRound();
			}
		};
	}

	protected void prepareNextRound() {
		if (state().isAutoplay()) {
			// The cast assumes the autoplay mode is an AutoplayGameMode; at zero spins left
			// autoplay ends, and any other count deals the next spin.
			if (((AutoplayGameMode) state().getGameMode()).getSpinsLeft() == 0) {
				// autoplay finish
				state().removeCurrentMode();
				// PLACE_YOUR_BETS shows only after the bottom panel finishes its stop routine.
				bpController.stopAutoplay(new Runnable() {
					@Override public void run() {
						bpController.showMessage(MessagePanel.Message.PLACE_YOUR_BETS);
					}
				});
				buttonsController.update();
				onAutoplayFinished();
			} else {
				// next autoplay spin
				deal();
			}
		} else {
			// Outside autoplay only the buttons refresh, so the player starts the next deal.
			buttonsController.update();
		}
	}

	protected void onAutoplayFinished() {}

	/**
	 * Returns false and changes nothing when isDealAllowed refuses; otherwise the steps below run
	 * in order.
	 */
	protected boolean deal() {
		boolean dealAllowed = isDealAllowed();
		if (dealAllowed) {
			engine().sendBet();
			bpController.updateBet(engine().getTotalBet());

			// platform controls
			cp.setMenuState(true, false);
			// Marks the game busy with the platform until onDealEnd clears it.
			cp.sendGameBusyRequest(true);
			cp.roundStart();

			// block interactions for server delay
			GameContext.blockUI(config.getAwaitingServerDelay());
			// The deal state advances before the buttons refresh, so they reflect the new state.
			state().nextDealState();
			buttonsController.update();

			// start round
			roundProcessor().playRound(dealCallback);
		}
		return dealAllowed;
	}

	protected abstract boolean isDealAllowed();

	protected Callback<R> createDealCallback() {
		return new Callback<R>() {
			@Override
			public void onSuccess(R result) {
				// The release happens before the hook in both branches, so hooks run with the UI
				// unblocked.
				GameContext.releaseUI();
				onDealSucceed(result);
			}

			@Override
			public void onFailure(Throwable e) {
				GameContext.releaseUI();
				onDealFailed(e);
			}
		};
	}

	/**
	 * Only logs; the platform busy flag and round end are sent only once an override reaches
	 * onDealFinished or onDealEnd.
	 */
	protected void onDealSucceed(R result) {
		log.debug("onDealSucceed, result: "+result);
	}

	protected void onDealFailed(Throwable e) {
		// On failure the bet is cleared, autoplay is stopped, and the round is closed with the
		// platform.
		log.error("onRoundFailure ", e);
		clearBet();
		if (state().isAutoplay()) {
			stopAutoplay();
		}
		onDealEnd();
	}

	protected void onDealFinished(R result) {
		onDealEnd();
	}

	protected void onDealEnd() {
		Events.fire(new UpdateBalanceEvent());

		// platform controls
		cp.sendGameBusyRequest(false);
		cp.roundEnd();
		// The second argument is false during autoplay and true otherwise.
		cp.setMenuState(true ,!state().isAutoplay());
		cp.animationFinished();
	}

	protected void showWin(R result) {
		// autoplayCallback runs after the bottom panel shows the win amount.
		bpController.showWin(result.getWinAmount(), autoplayCallback);
	}


	//
	// AUTOPLAY
	//

	protected void startAutoplay() {
		// Uses the current total bet; only a true answer from the platform proceeds, and a false
		// answer leaves everything unchanged.
		cp.startAutoplay(engine().getTotalBet(), 0, new Handler<Boolean>() {
			@Override public void handle(Boolean b) {
				if (b) {
					onAutoplayAllowed();
				}
			}
		});
	}

	protected void onAutoplayAllowed() {
		buttonsController.update();
	}

	protected void stopAutoplay() {
		// Stopping ends the autoplay mode at once; a spin in play still completes.
		if (state().isAutoplay()) {
			state().removeCurrentMode();
		}
		buttonsController.update();

		bpController.stopAutoplay(new Runnable() {
			@Override
			public void run() {
				bpController.showMessage(MessagePanel.Message.PLACE_YOUR_BETS);
			}
		});

		cp.autoPlayStopped();

		// During a spin the menu is left as it is, and onDealEnd later sets it; otherwise the menu
		// is enabled at once.
		if ("dealing".equals(state().getDealState())) {
			bpController.showMessage(MessagePanel.Message.COMPLETING_LAST_SPIN);
		} else {
			bpController.showMessage(MessagePanel.Message.AUTOPLAY_STOPPED);
			cp.setMenuState(true, true);
		}
	}


	//
	// GAME BUSINESS LOGIC
	//

	protected void clearBet() {
		// Clearing the bet also advances the deal state; onBetUpdated then refreshes the bet
		// display, buttons and golden chips.
		engine().clearBet();
		state().nextDealState();

		onBetUpdated();
	}


	// hooks

	protected abstract IButtonsController createButtonsController();

	protected abstract IBottomPanelController createBottomPanelController();

	protected abstract IGoldenChipsController createGoldenChipsController();

	/**
	 * These hooks are called on each use and not cached here.
	 */
	protected abstract IRoundProcessor<R> roundProcessor();

	protected abstract IEngine engine();

	protected abstract ITableState state();


	//
	// UI
	//

	@Override
	public void showPayTable() {
		cp.sendActiveSceneRequest(PlatformMSGValues.SceneNames.Paytable.id());
	}

	protected void showLimits() {
		//noinspection unchecked
		Stage.addOverlay(limitsOverlay = Scenes.getInstance(LimitsScene.class));
	}

	protected void hideLimits() {
		// The field is cleared after removal, so a second call does nothing.
		Scene<?> limitsOverlay = this.limitsOverlay;
		if (limitsOverlay != null) {
			Stage.removeOverlay(limitsOverlay);
			this.limitsOverlay = null;
		}
	}

	protected void showSettings() {
		cp.sendActiveSceneRequest(PlatformMSGValues.SceneNames.Settings.id());
	}

	protected void onBetUpdated() {
		bpController.updateBet(engine().getTotalBet());
		buttonsController.update();
		if (gcController != null) {
			gcController.updateAvailableGc();
		}
	}


	//
	// DEBUG
	//

	@Override
	protected void initDebug() {
		// cheats is inherited; the section is inserted at index 0.
		cheats = createCheatSection();
		Debug.addSection(0, cheats);

		Debug.getGeneralButtonsSection().addButton("Settings", new Handler<ActionEvent>() {
			@Override
			public void handle(ActionEvent event) {
				Debug.hide();
				showSettings();
			}
		});
	}

	protected CheatSection createCheatSection() {
		// The first handler hides the debug panel and applies cheats with true; the second applies
		// them with false and leaves the panel open.
		return new CheatSection(new Handler<List<String>>() {
			@Override
			public void handle(List<String> cheatsData) {
				Debug.hide();
				applyCheats(cheatsData, true);
			}
		}, new Handler<List<String>>() {
			@Override
			public void handle(List<String> cheatsData) {
				applyCheats(cheatsData, false);
			}
		});
	}
}
