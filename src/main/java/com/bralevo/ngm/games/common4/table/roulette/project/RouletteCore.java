package com.bralevo.ngm.games.common4.table.roulette.project;

import com.bralevo.casino.common.types.game.response.GameLimits;
import com.bralevo.casino.common.types.game.response.LimitsData;
import com.bralevo.casino.common.types.game.response.RouletteLimitTypesEnum;
import com.bralevo.casino.common.types.game.response.RouletteLimits;
import com.bralevo.ngm.games.common4.core.context.GameContext;
import com.bralevo.ngm.games.common4.core.model.user.SelectableGameLimits;
import com.bralevo.ngm.games.common4.core.model.user.User;
import com.bralevo.ngm.games.common4.core.platform.PlatformMessenger;
import com.bralevo.ngm.games.common4.core.regulations.Regulations;
import com.bralevo.ngm.games.common4.table.roulette.model.RoundProcessor;
import com.bralevo.ngm.games.common4.table.roulette.model.RouletteEngine;
import com.bralevo.ngm.games.common4.table.roulette.model.RouletteSettings;
import com.bralevo.ngm.games.common4.table.roulette.model.config.RouletteConfig;
import com.bralevo.ngm.games.common4.table.roulette.model.state.RouletteGameState;
import com.bralevo.ngm.games.common4.table.roulette.ui.stage.RouletteScene;
import com.bralevo.ngm.games.common4.table.roulette.ui.utils.HandManager;
import com.bralevo.ngm.games.common4.table.roulette.ui.utils.MediaManager;
import com.bralevo.ngm.uicore.project.Scenes;
import com.bralevo.ngm.uicore.project.Stage;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The roulette module's core, the class the native-game platform loads by name: start sets up the
 * game's context and shows its table scene, destroy takes them down.
 */
public class RouletteCore implements com.bralevo.nativeclient.game.IGameCore {

	/**
	 * The same chip values serve as the limits' coin sizes and as both coin lists of the config.
	 */
	private static final List<Long> COIN_SIZES = Arrays.asList(1L, 5L, 25L, 100L);

	public void start(long balance) {
		// One limit set, so it is selected at once; the limits overlay is for tables with several.
		RouletteLimits tableLimits = new RouletteLimits(
				Collections.singletonMap(RouletteLimitTypesEnum.TABLE_LIMIT, new LimitsData(1, 1000)));
		SelectableGameLimits<RouletteLimits> limits =
				new SelectableGameLimits<>(new GameLimits(Collections.singletonList(tableLimits)), COIN_SIZES);
		limits.select(tableLimits);
		// The context is set before the game objects and scene are made.
		GameContext.init(new RouletteConfig(true, 500, COIN_SIZES, COIN_SIZES, Collections.<String>emptySet()),
				new RouletteSettings("green"), new RouletteGameState(), limits, new User(balance, false),
				new Regulations(false), new PlatformMessenger());

		RouletteEngine engine = new RouletteEngine();
		// The engine must exist before the round processor that takes it. The scene reads both
		// from RouletteGame, so they are set before it is shown.
		RouletteGame.init(new HandManager(), new MediaManager());
		RouletteGame.setEngine(engine);
		RouletteGame.setRoundProcessor(new RoundProcessor(engine));
		Stage.show(Scenes.getInstance(RouletteScene.class));
	}

	public void destroy() {
		// The scene leaves the stage before all scenes are destroyed, and the game state is reset
		// before RouletteGame is destroyed.
		Stage.show(null);
		Scenes.destroyAll();
		RouletteGame.reset();
		RouletteGame.destroy();
	}
}
