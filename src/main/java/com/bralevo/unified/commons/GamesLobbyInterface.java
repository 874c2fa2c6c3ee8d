package com.bralevo.unified.commons;

/**
 * The lobby as the games see it.
 */
public interface GamesLobbyInterface {
    boolean isSoundEnabled();
}
