package com.bralevo.gameplatform.component;

/**
 * A native game's config.
 */
public class GameConfig {
    private final Settings settings;

    /**
     * Holds what the lobby reported for the game when the fragment was created; later changes are
     * not picked up.
     */
    public GameConfig(Settings settings) {
        this.settings = settings;
    }

    public Settings getSettings() {
        return settings;
    }

    /**
     * The game's own settings: its code and whether it is a table game.
     */
    public static class Settings {
        /**
         * Both fields are final, so a game's settings stay fixed once they are built.
         */
        private final String gameCode;
        private final boolean tableGame;

        public Settings(String gameCode, boolean tableGame) {
            this.gameCode = gameCode;
            this.tableGame = tableGame;
        }

        public String getGameCode() {
            return gameCode;
        }

        public boolean isTableGame() {
            return tableGame;
        }
    }
}
