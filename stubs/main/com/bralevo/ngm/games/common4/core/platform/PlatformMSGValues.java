// Stand-in for the NGM table-game framework (part of the native table-game engine): values of the platform messages.
package com.bralevo.ngm.games.common4.core.platform;

public final class PlatformMSGValues {

	private PlatformMSGValues() {
	}

	/**
	 * Scenes the platform shows over the game.
	 */
	public enum SceneNames {
		Paytable("paytable"), Settings("settings");

		private final String id;

		SceneNames(String id) {
			this.id = id;
		}

		public String id() {
			return id;
		}
	}
}
