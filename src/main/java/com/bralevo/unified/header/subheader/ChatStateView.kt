package com.bralevo.unified.header.subheader

import android.view.View

/**
 * A header row with the chat button and its unread-messages count.
 */
interface ChatStateView {
    fun setChatButtonListener(listener: View.OnClickListener)
    /**
     * HeaderFragment calls this on the main thread from its unread-count subscription.
     */
    fun updateUnreadMessagesCount(messagesCount: Int)
}
