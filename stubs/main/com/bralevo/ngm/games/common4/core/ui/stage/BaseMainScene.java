// Stand-in for the NGM table-game framework (part of the native table-game engine): a game's main scene: it owns the
// platform handler registrations and the debug cheats, and hands cheats to the game server.
package com.bralevo.ngm.games.common4.core.ui.stage;

import com.bralevo.ngm.games.common4.core.context.GameContext;
import com.bralevo.ngm.games.common4.core.ui.debug.CheatSection;
import com.bralevo.ngm.games.common4.core.ui.view.BaseMainView;
import com.bralevo.ngm.uicore.stage.Scene;
import com.bralevo.utils.concurrent.HandlerRegistration;

import java.util.ArrayList;
import java.util.List;

public abstract class BaseMainScene<V extends BaseMainView> extends Scene<V> {

	protected final List<HandlerRegistration> handlers = new ArrayList<>();
	protected CheatSection cheats;

	@Override
	public void init() {
		initDebug();
	}

	protected void configurePlatform() {
	}

	/**
	 * Hook for a game whose engine needs setting up with its scene; none does here.
	 */
	protected void configureEngine() {
	}

	/**
	 * Resumes a round left unfinished; the stand-in server leaves none (GameData.isBroken).
	 */
	protected void processBrokenGame() {
	}

	public abstract void showPayTable();

	protected abstract void initDebug();

	/**
	 * The cheats go to the game server with the next bets, whether applied at once or only set.
	 */
	protected void applyCheats(List<String> cheats, boolean apply) {
		GameContext.setCheats(cheats);
	}

	@Override
	public void destroy() {
		for (HandlerRegistration registration : handlers) {
			registration.removeHandler();
		}
		handlers.clear();
	}
}
