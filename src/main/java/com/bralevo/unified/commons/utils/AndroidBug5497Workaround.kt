package com.bralevo.unified.commons.utils

import android.app.Activity
import android.graphics.Rect
import android.view.View
import android.widget.FrameLayout

/**
 * In a fullscreen window the system does not resize the content for the soft keyboard (Android
 * issue 5497). This shrinks the content view to the visible part of the window whenever the
 * keyboard opens and restores it when it closes.
 */
class AndroidBug5497Workaround private constructor(activity: Activity) {
    /**
     * Takes the first child of the content frame, so call this after setContentView; before that
     * there is no child.
     */
    private val content: View = (activity.findViewById<View>(android.R.id.content) as FrameLayout).getChildAt(0)
    private val layoutParams = content.layoutParams
    private var usableHeightPrevious = 0

    init {
        // The listener is never removed; it lives as long as the content view does.
        content.viewTreeObserver.addOnGlobalLayoutListener { resizeChildOfContent() }
    }

    private fun resizeChildOfContent() {
        val frame = Rect()
        content.getWindowVisibleDisplayFrame(frame)
        val usableHeightNow = frame.bottom
        if (usableHeightNow != usableHeightPrevious) {
            val fullHeight = content.rootView.height
            // E.g. root height 1920 and visible bottom 1200 give 720, which is more than 480, so
            // the height becomes 1200.
            val keyboardHeight = fullHeight - usableHeightNow
            // A difference of more than a quarter of the screen is the keyboard, not a bar.
            layoutParams.height = if (keyboardHeight > fullHeight / 4) fullHeight - keyboardHeight else fullHeight
            content.requestLayout()
            // Recorded only on change, so layouts that leave the visible frame alone do no work.
            usableHeightPrevious = usableHeightNow
        }
    }

    companion object {
        @JvmStatic
        fun assistActivity(activity: Activity) {
            AndroidBug5497Workaround(activity)
        }
    }
}
