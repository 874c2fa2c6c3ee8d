// Stand-in for the NGM table-game framework (part of the native table-game engine): the platform side of the messenger:
// it keeps what the game told it, and allows autoplay unless the regulations forbid it.
package com.bralevo.ngm.games.common4.core.platform;

import com.bralevo.ngm.games.common4.core.context.GameContext;
import com.bralevo.utils.concurrent.Handler;

public class PlatformMessenger implements IPlatformMessenger {

	private boolean menuEnabled = true;
	private boolean busy;
	private boolean autoplay;

	/**
	 * No menu is drawn here; only whether it takes taps is kept.
	 */
	@Override
	public void setMenuState(boolean visible, boolean enabled) {
		menuEnabled = enabled;
	}

	@Override
	public void sendGameBusyRequest(boolean busy) {
		this.busy = busy;
	}

	/**
	 * The round events feed the platform's regulation panels, which are not drawn here; nor does
	 * it wait for the game's animations.
	 */
	@Override
	public void roundStart() {
	}

	@Override
	public void roundEnd() {
	}

	@Override
	public void animationFinished() {
	}

	@Override
	public void startAutoplay(long totalBet, int mode, Handler<Boolean> handler) {
		autoplay = !GameContext.regulations().isForbidAutoplayMode();
		handler.handle(autoplay);
	}

	@Override
	public void autoPlayStopped() {
		autoplay = false;
	}

	/**
	 * The platform's paytable and settings scenes are not drawn here.
	 */
	@Override
	public void sendActiveSceneRequest(String sceneId) {
	}

	public boolean isMenuEnabled() {
		return menuEnabled;
	}

	public boolean isBusy() {
		return busy;
	}

	public boolean isAutoplay() {
		return autoplay;
	}
}
