package com.bralevo.gameplatform.component;

/**
 * The native game engine's core, as the debug cheats reach it.
 */
public interface CoreManager {
}
