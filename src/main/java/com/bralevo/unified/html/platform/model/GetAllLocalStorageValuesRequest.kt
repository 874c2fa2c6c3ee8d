package com.bralevo.unified.html.platform.model

import com.bralevo.unified.html.platform.ClientPlatform

class GetAllLocalStorageValuesRequest(id: Long) : Message(id) {
    private var frameName: String? = null
    override fun execute(platform: ClientPlatform) {
        // A missing frame name reaches the platform as an empty string.
        platform.onGetAllLocalStorageValuesRequest(frameName.orEmpty())
    }
}
