package com.bralevo.unified.html.platform.model

import com.bralevo.unified.html.platform.ClientPlatform

class SetLocalStorageValue(id: Long) : Message(id) {
    private var key: String? = null
    private var value: String? = null
    override fun execute(platform: ClientPlatform) {
        // A null key or value reaches the platform as an empty string; the call is never skipped.
        platform.setLocalStorageValue(key.orEmpty(), value.orEmpty())
    }
}
