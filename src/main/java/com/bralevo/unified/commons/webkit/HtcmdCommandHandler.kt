package com.bralevo.unified.commons.webkit

/**
 * Handles the htcmd commands registered for it.
 */
interface HtcmdCommandHandler {
    /**
     * Runs on the thread that called UnifiedWebViewClient.handleHtcmd.
     */
    fun onCommand(htcmd: Htcmd)
}
