package com.bralevo.unified.view

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.widget.FrameLayout
import android.widget.ProgressBar
import com.bralevo.middle.model.config.lobby.style.Style
import com.bralevo.unified.utils.StyleHelper

/**
 * The overlay shown while a page loads: a progress indicator in the middle.
 */
class LoadingView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : FrameLayout(context, attrs) {

    val progressView = ProgressView(context)

    init {
        // Being clickable, the overlay takes the touches, and they don't reach the page beneath
        // it.
        isClickable = true
        addView(progressView, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER))
    }

    class ProgressView(context: Context) : ProgressBar(context) {
        fun applyStyle(style: Style) {
            // Only the visibility and the background colour apply here.
            StyleHelper.applyViewStyle(this, style)
        }
    }
}
