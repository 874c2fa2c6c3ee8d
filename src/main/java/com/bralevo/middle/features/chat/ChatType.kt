/*
 * Lists the chat backends, each mapped by Gson's SerializedName to its JSON string.
 */
package com.bralevo.middle.features.chat

import com.google.gson.annotations.SerializedName

enum class ChatType {

    @SerializedName("Bralevo")
    BRALEVO,

    @SerializedName("FreshChat")
    FRESHCHAT,

    @SerializedName("None")
    NONE
}
