// Stand-in for the NGM table-game framework (part of the native table-game engine): a table game's configuration.
package com.bralevo.ngm.games.common4.table.model.config;

public class TableGameConfiguration {

	private final boolean settingsEnabled;
	private final long awaitingServerDelay;

	public TableGameConfiguration(boolean settingsEnabled, long awaitingServerDelay) {
		this.settingsEnabled = settingsEnabled;
		this.awaitingServerDelay = awaitingServerDelay;
	}

	public boolean isSettingsEnabled() {
		return settingsEnabled;
	}

	/**
	 * Milliseconds the game waits for the server before it shows a waiting sign.
	 */
	public long getAwaitingServerDelay() {
		return awaitingServerDelay;
	}
}
