package com.bralevo.gameplatform.component;

/**
 * The native game's connection to its game server, as the debug cheats reach it.
 */
public interface NetworkManager {
}
