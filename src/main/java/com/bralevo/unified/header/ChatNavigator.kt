package com.bralevo.unified.header

/**
 * Opens the chat the brand configures, from the header's chat button.
 */
interface ChatNavigator {
    /**
     * Called from the sub-header's chat button, and only when the hosting activity implements this
     * interface.
     */
    fun openChat()
}
