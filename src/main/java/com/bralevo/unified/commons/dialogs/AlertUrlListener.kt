package com.bralevo.unified.commons.dialogs

/**
 * Told when a link inside an alert's content is tapped.
 */
interface AlertUrlListener {
    /**
     * requestId names the alert whose link was tapped.
     */
    fun onAlertUrlClicked(requestId: Int, url: String)
}
