package com.bralevo.unified.header.subheader

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import com.bralevo.middle.model.config.lobby.style.Style
import com.bralevo.unified.R
import com.bralevo.unified.utils.StyleHelper

/**
 * The header's chat button: a chat icon with a badge that shows the unread messages count, hidden
 * at zero.
 */
class ChatImageView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : FrameLayout(context, attrs) {

    private val icon = ImageView(context).apply { setImageResource(R.drawable.header_icon) }
    private val badge = TextView(context).apply {
        id = R.id.header_chat_unread_count
        visibility = GONE
    }

    init {
        addView(icon)
        // Added after the icon so the badge draws on top, pinned to the top-end corner.
        addView(badge, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.TOP or Gravity.END))
    }

    fun applyStyle(style: Style?) {
        StyleHelper.applyImageStyle(icon, style)
    }

    fun updateUnreadMessagesCount(count: Int) {
        // The text is set for any count, but the badge shows only for counts above zero.
        badge.text = count.toString()
        badge.visibility = if (count > 0) VISIBLE else GONE
    }
}
