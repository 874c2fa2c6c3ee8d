package com.bralevo.nativeclient.game;

/**
 * The core of a native game module, the class the platform instantiates by name.
 */
public interface IGameCore {
}
