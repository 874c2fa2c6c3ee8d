package com.bralevo.unified.commons

/**
 * A screen asked whether a server engagement message may be shown on it now.
 */
interface IMSEngagementMessagesListener {
    /**
     * Asked before a message is shown. False holds the message back from this screen for now.
     */
    fun canShowDialog(): Boolean

    fun isLiveGameLaunched(): Boolean
}
