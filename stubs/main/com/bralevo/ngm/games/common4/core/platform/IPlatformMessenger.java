// Stand-in for the NGM table-game framework (part of the native table-game engine): the game's messages to the hosting
// platform (the lobby's in-game menu, busy flag, round and autoplay state, platform scenes).
package com.bralevo.ngm.games.common4.core.platform;

import com.bralevo.utils.concurrent.Handler;

public interface IPlatformMessenger {

	void setMenuState(boolean visible, boolean enabled);

	void sendGameBusyRequest(boolean busy);

	void roundStart();

	void roundEnd();

	void animationFinished();

	/**
	 * Asks the platform to start autoplay; the handler gets its answer.
	 */
	void startAutoplay(long totalBet, int mode, Handler<Boolean> handler);

	void autoPlayStopped();

	void sendActiveSceneRequest(String sceneId);
}
