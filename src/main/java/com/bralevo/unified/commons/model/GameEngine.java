package com.bralevo.unified.commons.model;

import androidx.annotation.IntDef;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * The engines a game runs on, by the number the game data carries.
 */
public final class GameEngine {
    /**
     * These are the numbers the game data carries, so do not renumber them.
     */
    public static final int NATIVE = 1;
    public static final int NGM = 2;
    public static final int HTML5 = 3;
    public static final int LIVE = 4;
    public static final int SGA = 5;

    /**
     * SOURCE retention means only lint checks Type, at build time. Any int still passes at run
     * time.
     */
    @IntDef({NATIVE, NGM, HTML5, LIVE, SGA})
    @Retention(RetentionPolicy.SOURCE)
    public @interface Type {
    }

    private GameEngine() {
    }
}
