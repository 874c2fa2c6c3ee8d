/*
 * Show-page message (ID 0030): passes its pageType, filled from JSON or null, to showPage.
 */
package com.bralevo.unified.html.platform.model

import com.bralevo.unified.html.platform.ClientPlatform

class ShowPage(id: Long) : Message(id) {
    private var pageType: String? = null
    override fun execute(platform: ClientPlatform) {
        platform.showPage(pageType)
    }
}
