package com.bralevo.unified.externalpage

import android.content.Context
import android.view.MotionEvent
import android.webkit.WebView
import androidx.core.view.NestedScrollingChild
import androidx.core.view.NestedScrollingChildHelper
import androidx.core.view.ViewCompat

/**
 * A web view that scrolls together with the app bar above it: its vertical drags are offered to
 * the scrolling parent first.
 */
class NestedWebView(context: Context?) : WebView(context!!), NestedScrollingChild {

    private val helper = NestedScrollingChildHelper(this)
    /**
     * Reused across move events rather than allocated for each. This array holds the scroll the
     * parent consumed.
     */
    private val consumed = IntArray(2)
    /**
     * How far the parent's scroll moved this view in its window.
     */
    private val offset = IntArray(2)
    private var lastY = 0

    init {
        // The helper dispatches nothing unless nested scrolling is enabled.
        isNestedScrollingEnabled = true
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        val y = event.y.toInt()
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                lastY = y
                // Each drag offers its scroll to the parent only between this start and the stop
                // below.
                startNestedScroll(ViewCompat.SCROLL_AXIS_VERTICAL)
            }
            MotionEvent.ACTION_MOVE -> {
                // Positive when the finger moves up. For example, lastY 300 and y 280 give dy 20.
                val dy = lastY - y
                lastY = y
                // If the parent moved this view, for example an app bar collapsing 20 px so
                // offset[1] is -20, lastY shifts by the same amount. The next dy then counts only
                // the finger's own movement.
                if (dispatchNestedPreScroll(0, dy, consumed, offset)) lastY -= offset[1]
            }
            // A cancel ends the nested scroll as an up does.
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> stopNestedScroll()
        }
        // The web view still receives every event, so it scrolls its own content too.
        return super.onTouchEvent(event)
    }

    override fun setNestedScrollingEnabled(enabled: Boolean) {
        helper.isNestedScrollingEnabled = enabled
    }

    override fun isNestedScrollingEnabled(): Boolean = helper.isNestedScrollingEnabled

    override fun startNestedScroll(axes: Int): Boolean = helper.startNestedScroll(axes)

    override fun stopNestedScroll() = helper.stopNestedScroll()

    override fun hasNestedScrollingParent(): Boolean = helper.hasNestedScrollingParent()

    override fun dispatchNestedScroll(dxConsumed: Int, dyConsumed: Int, dxUnconsumed: Int, dyUnconsumed: Int, offsetInWindow: IntArray?): Boolean =
            helper.dispatchNestedScroll(dxConsumed, dyConsumed, dxUnconsumed, dyUnconsumed, offsetInWindow)

    override fun dispatchNestedPreScroll(dx: Int, dy: Int, consumed: IntArray?, offsetInWindow: IntArray?): Boolean =
            helper.dispatchNestedPreScroll(dx, dy, consumed, offsetInWindow)

    override fun dispatchNestedFling(velocityX: Float, velocityY: Float, consumed: Boolean): Boolean =
            helper.dispatchNestedFling(velocityX, velocityY, consumed)

    override fun dispatchNestedPreFling(velocityX: Float, velocityY: Float): Boolean =
            helper.dispatchNestedPreFling(velocityX, velocityY)
}
