package com.bralevo.unified.utils

import android.util.Log

/**
 * The app's log: every line goes to logcat under the given tag, or under [DEFAULT_TAG].
 */
object Logger {
    private const val DEFAULT_TAG = "Lobby"

    @JvmStatic
    fun d(message: String?) = d(DEFAULT_TAG, message)

    @JvmStatic
    fun d(tag: String, message: String?) {
        // A null message is logged as the text "null".
        Log.d(tag, message.toString())
    }

    @JvmStatic
    fun v(tag: String, message: String?) {
        Log.v(tag, message.toString())
    }

    @JvmStatic
    @JvmOverloads
    fun w(tag: String, message: String?, throwable: Throwable? = null) {
        Log.w(tag, message.toString(), throwable)
    }

    @JvmStatic
    fun e(message: String?) = e(DEFAULT_TAG, message)

    @JvmStatic
    fun e(tag: String, message: String?) {
        Log.e(tag, message.toString())
    }

    @JvmStatic
    fun e(throwable: Throwable?) {
        // A throwable without a message logs "null" as the line, followed by its stack trace.
        Log.e(DEFAULT_TAG, throwable?.message.toString(), throwable)
    }
}
