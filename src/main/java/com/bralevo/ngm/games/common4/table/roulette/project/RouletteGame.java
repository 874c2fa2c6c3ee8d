/*
 * Keeps the roulette game's engine, round processor and hand and media managers in static fields,
 * and gives typed access to the shared game context. Components are injected through init or the
 * setters and read back through static accessors. reset clears the managers and engine in place,
 * and destroy drops all four references. Config, settings, state and limits are the base context
 * values cast to roulette types.
 */
package com.bralevo.ngm.games.common4.table.roulette.project;

import com.bralevo.casino.common.types.game.response.LimitsData;
import com.bralevo.casino.common.types.game.response.RouletteLimitTypesEnum;
import com.bralevo.casino.common.types.game.response.RouletteLimits;
import com.bralevo.ngm.games.common4.core.context.GameContext;
import com.bralevo.ngm.games.common4.core.model.user.SelectableGameLimits;
import com.bralevo.ngm.games.common4.table.roulette.model.IRoundProcessor;
import com.bralevo.ngm.games.common4.table.roulette.model.RouletteEngine;
import com.bralevo.ngm.games.common4.table.roulette.model.RouletteSettings;
import com.bralevo.ngm.games.common4.table.roulette.model.config.RouletteConfig;
import com.bralevo.ngm.games.common4.table.roulette.model.state.RouletteGameState;
import com.bralevo.ngm.games.common4.table.roulette.ui.utils.HandManager;
import com.bralevo.ngm.games.common4.table.roulette.ui.utils.MediaManager;

import java.util.List;
import java.util.Map;

public class RouletteGame extends GameContext {

	/**
	 * Static, so there is one of each per process; each stays null until its setter or init runs,
	 * and again after destroy.
	 */
	private static RouletteEngine engine;
	private static IRoundProcessor roundProcessor;

	private static HandManager handManager;
	private static MediaManager mediaManager;

	/**
	 * Sets only the two managers; the engine and round processor need their own setters.
	 */
	public static void init(HandManager handManager, MediaManager mediaManager) {
		RouletteGame.handManager = handManager;
		RouletteGame.mediaManager = mediaManager;
	}

	public static void setEngine(RouletteEngine rouletteEngine) {
		engine = rouletteEngine;
	}

	public static void setRoundProcessor(IRoundProcessor processor) {
		roundProcessor = processor;
	}

	public static void setHandManager(HandManager handManager) {
		RouletteGame.handManager = handManager;
	}

	public static void setMediaManager(MediaManager mediaManager) {
		RouletteGame.mediaManager = mediaManager;
	}

	public static HandManager handManager() {
		return handManager;
	}

	public static MediaManager mediaManager() {
		return mediaManager;
	}

	/**
	 * The cast assumes the base context holds a RouletteConfig; any other type fails with
	 * ClassCastException.
	 */
	public static RouletteConfig config() {
		return (RouletteConfig) GameContext.config();
	}

	public static RouletteEngine engine() {
		return engine;
	}

	public static RouletteSettings settings() {
		return (RouletteSettings) GameContext.settings();
	}

	public static RouletteGameState state() {
		return (RouletteGameState) GameContext.state();
	}

	/**
	 * In offline mode the sizes come from config, and limits() is not consulted at all.
	 */
	public static List<Long> getCoinSizes() {
		if (user().isOfflineMode()) {
			return config().getOfflineCoinSizes();
		}
		return limits().getCoinSizes();
	}

	public static List<Long> getSupportedCoinSizes() {
		return config().getSupportedCoinSizes();
	}

	public static IRoundProcessor roundProcessor() {
		return roundProcessor;
	}

	public static SelectableGameLimits<RouletteLimits> limits() {
		return (SelectableGameLimits)GameContext.limits();
	}

	/**
	 * Uses the player's selected limit set when there is one; otherwise it falls back to the first
	 * roulette limits entry of the available limits.
	 */
	public static Map<RouletteLimitTypesEnum, LimitsData> rouletteLimitsMap() {
		if (limits().isSelected()) {
			return limits().getSelected().getLimits();
		} else {
			return limits().get().getRouletteLimits().get(0).getLimits();
		}
	}

	public static LimitsData tableLimits() {
		// Null if the chosen map has no TABLE_LIMIT key.
		return rouletteLimitsMap().get(RouletteLimitTypesEnum.TABLE_LIMIT);
	}

	/**
	 * The null checks let reset run before injection or after destroy; the round processor is not
	 * reset here.
	 */
	public static void reset() {
		if (handManager != null) handManager.reset();
		if (mediaManager != null) mediaManager.reset();
		if (engine != null) engine.reset();
	}

	/**
	 * Only drops the references without resetting them, so call reset first if the components must
	 * clear their state.
	 */
	public static void destroy() {
		engine = null;
		roundProcessor = null;
		handManager = null;
		mediaManager = null;
	}
}
