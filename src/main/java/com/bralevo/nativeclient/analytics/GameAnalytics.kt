package com.bralevo.nativeclient.analytics

import com.bralevo.unified.commons.analytics.SimpleTracker

/**
 * The analytics of the game screens: the tracker they send their events to, set when the lobby
 * starts.
 */
class GameAnalytics private constructor(val tracker: SimpleTracker) {
    companion object {
        @Volatile
        private var instance: GameAnalytics? = null

        @JvmStatic
        fun init(tracker: SimpleTracker) {
            // A second init replaces the tracker. Volatile, so a tracker set on one thread is seen
            // on the others.
            instance = GameAnalytics(tracker)
        }

        @JvmStatic
        fun get(): GameAnalytics = instance ?: throw IllegalStateException("GameAnalytics is not initialized")
    }
}
