/*
 * Loading-progress message (ID 0301) whose "progress" field arrives as a string. execute parses it
 * to an int for showGameLoadingProgress and skips empty or non-numeric values.
 */
package com.bralevo.unified.html.platform.model

import android.text.TextUtils
import com.google.gson.annotations.SerializedName
import com.bralevo.unified.html.platform.ClientPlatform

class GameLoadingProgressNotification(id: Long) : Message(id) {
    @SerializedName("progress")
    var gameLoadingPercent: String? = null
        private set

    override fun execute(platform: ClientPlatform) {
        try {
            if (!TextUtils.isEmpty(gameLoadingPercent)) {
                // For example, "42" shows 42, while "42.5" throws NumberFormatException and
                // nothing is shown.
                platform.showGameLoadingProgress(Integer.parseInt(gameLoadingPercent!!))
            }
        } catch (e: NumberFormatException) {
            e.printStackTrace()
        }
    }

}
