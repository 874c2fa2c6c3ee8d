// Stand-in for the FreshChat chat service, which can't be had here: it shows the user's
// conversations as a plain dialog, and there are none.
package com.bralevo.middle.sdk.freshchat

import android.app.AlertDialog
import android.content.Context

object FreshChatWrapper {
    @JvmStatic
    fun showConversations(context: Context) {
        AlertDialog.Builder(context)
                .setTitle("Conversations")
                .setMessage("No conversations yet.")
                .setPositiveButton(android.R.string.ok, null)
                .show()
    }
}
