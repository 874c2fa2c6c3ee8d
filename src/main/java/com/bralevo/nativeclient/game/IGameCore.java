package com.bralevo.nativeclient.game;

/**
 * The core of a native game module, the class the platform instantiates by name: start runs the
 * game with the player's balance, destroy takes it down.
 */
public interface IGameCore {
    void start(long balance);

    /**
     * Takes down what start set up; RouletteCore clears its shared scenes and game state here.
     */
    void destroy();
}
