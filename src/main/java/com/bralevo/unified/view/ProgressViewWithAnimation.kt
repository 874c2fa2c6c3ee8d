package com.bralevo.unified.view

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View
import com.bralevo.middle.model.config.lobby.style.Style

/**
 * A progress bar, 0 to 100, that moves to each new value with a short animation; a style gives
 * its colours and corner radius.
 */
class ProgressViewWithAnimation @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : View(context, attrs) {
    private val background = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.DKGRAY }
    private val bar = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.GREEN }
    private val rect = RectF()
    private var radius = 0f
    private var shown = 0f
    private var animator: ValueAnimator? = null

    var progress = 0
        private set

    fun applyStyle(style: Style) {
        parse(style.backgroundColor)?.let { background.color = it }
        // The style's text colour is used for the filled part of the bar.
        parse(style.textColor)?.let { bar.color = it }
        style.getCornerRadius()?.let { radius = it.toFloat() }
        invalidate()
    }

    fun setProgress(progress: Int) {
        // Values outside 0 to 100 are clamped, so 150 is kept as 100 and -5 as 0.
        this.progress = progress.coerceIn(0, 100)
        animator?.cancel()
        // The animation starts from the drawn value, not from the old progress. A new value that
        // arrives mid-animation then carries on from where the bar is.
        animator = ValueAnimator.ofFloat(shown, this.progress.toFloat()).setDuration(ANIMATION_MS).apply {
            // shown changes only here, and each step redraws the bar.
            addUpdateListener { shown = it.animatedValue as Float; invalidate() }
            start()
        }
    }

    override fun onDraw(canvas: Canvas) {
        rect.set(0f, 0f, width.toFloat(), height.toFloat())
        canvas.drawRoundRect(rect, radius, radius, background)
        // The fill covers shown percent of the width: 40 on a 300 px view ends at 120 px.
        rect.right = width * shown / 100f
        canvas.drawRoundRect(rect, radius, radius, bar)
    }

    private fun parse(color: String?): Int? =
            if (color.isNullOrEmpty()) null else try { Color.parseColor(color) } catch (e: IllegalArgumentException) { null }

    private companion object {
        const val ANIMATION_MS = 200L
    }
}
