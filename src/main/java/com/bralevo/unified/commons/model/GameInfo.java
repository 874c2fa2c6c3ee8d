package com.bralevo.unified.commons.model;

/**
 * A game of the lobby.
 */
public class GameInfo {

    /**
     * What a game is built with.
     */
    public enum GameTechnology {
        HTML,
        NATIVE
    }
}
