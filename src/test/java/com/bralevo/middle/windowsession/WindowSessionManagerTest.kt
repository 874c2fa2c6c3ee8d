package com.bralevo.middle.windowsession

import android.app.AlertDialog
import android.content.DialogInterface
import android.os.Bundle
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import com.bralevo.ums.gateway.authentication.messages.UMSGW_SubmitAdvancedDialogRequest
import com.bralevo.unified.commons.dialogs.AlertButtonListener
import com.bralevo.unified.commons.model.windowsession.WindowSessionNotification
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class WindowSessionManagerTest {
    /** Answers as the lobby's alert dispatcher does for requests 3 and 46. */
    class Shell : FragmentActivity(), AlertButtonListener {
        lateinit var manager: WindowSessionManager
        override fun onAlertButtonClicked(requestId: Int, buttonType: Int, extras: Bundle?) {
            val notification = extras!!.getParcelable<WindowSessionNotification>(WindowSessionNotification.BUNDLE_KEY)!!
            // Only request 3 carries an answer, and button type 105 means accept. Request 46 only
            // closes the notice.
            if (requestId == 3) manager.acceptDialog(buttonType == 105, notification)
            // A manually closed notice leaves the queue only through this call, which is what
            // brings the next notice up.
            if (notification.isManualClose()) manager.removeCurrentNotificationFromQueue()
        }
    }

    private fun shownMessage(): String {
        // The dialog is shown by a fragment transaction posted to the main looper; idling makes it
        // the latest dialog.
        ShadowLooper.idleMainLooper()
        return (ShadowDialog.getLatestDialog() as AlertDialog).findViewById<TextView>(android.R.id.message).text.toString()
    }

    @Test
    fun noticesShowOneAtATimeAndTheAnswerGoesToTheGateway() {
        val sent = ArrayList<UMSGW_SubmitAdvancedDialogRequest>()
        val shell = Robolectric.buildActivity(Shell::class.java).setup().get()
        shell.manager = WindowSessionManager { sent += it }

        shell.manager.onNotification(WindowSessionNotification("ws1", "limit", "Session limit reached", true), shell.supportFragmentManager)
        // Queued behind the first notice and not shown until that one is answered. A null action
        // id is allowed.
        shell.manager.onNotification(WindowSessionNotification("ws2", null, "Session ended", true), shell.supportFragmentManager)
        assertEquals("Session limit reached", shownMessage())

        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        ShadowLooper.idleMainLooper()
        // Each entry reads id/action/button, and only the first notice has been answered so far.
        assertEquals(listOf("ws1/limit/accept"), sent.map { "${it.windowSessionId}/${it.actionId}/${it.buttonId}" })
        assertEquals("Session ended", shownMessage())
    }
}
