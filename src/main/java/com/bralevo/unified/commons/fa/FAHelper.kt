package com.bralevo.unified.commons.fa

import androidx.lifecycle.MutableLiveData
import com.bralevo.unified.commons.webkit.Htcmd
import com.bralevo.unified.commons.webkit.HtcmdCommandHandler
import com.bralevo.unified.commons.webkit.HtcmdConstants

/**
 * The page's "disableUI" and "enableUI" commands: while the UI is blocked the screen's back
 * navigation is off; closing the page unblocks it.
 */
class FAHelper : HtcmdCommandHandler {
    override fun onCommand(htcmd: Htcmd) {
        when (htcmd.action) {
            HtcmdConstants.ACTION_DISABLE_UI -> isUiBlocked.value = true
            // Close also unblocks, so a page closed while blocked never leaves back navigation
            // off. Other actions keep the state.
            HtcmdConstants.ACTION_ENABLE_UI, HtcmdConstants.ACTION_CLOSE -> isUiBlocked.value = false
        }
    }

    /**
     * One LiveData is shared by every FAHelper. Setting value must happen on the main thread.
     */
    companion object {
        @JvmStatic
        val isUiBlocked = MutableLiveData(false)
    }
}
