package com.bralevo.middle.model.config

import com.google.gson.annotations.SerializedName

/**
 * Maps htcmd command parameters.
 */
class CommandParamsMapping {
    /** The brand's names of htcmd parameters, each with the name the app reads it under. */
    @SerializedName("htcmd")
    private val htcmdCommandParams: Map<String, String>? = null

    /**
     * Null when the config has no "htcmd" block.
     */
    fun getHtcmdCommandParamsData(): Map<String, String>? = htcmdCommandParams
}
