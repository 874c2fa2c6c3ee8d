// Stand-in for the NGM UI core (com.bralevo.ngm.uicore, part of the native table-game engine): a screen of the game with its view of type T; the stage shows and hides it.
package com.bralevo.ngm.uicore.stage;

public class Scene<T> {

	public void init() {
	}

	public void onShow() {
	}

	public void onHide() {
	}

	public void destroy() {
	}
}
