package com.bralevo.middle.waitingmessages

import android.app.AlertDialog
import android.content.DialogInterface
import android.os.Bundle
import android.os.Looper
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentActivity
import com.bralevo.unified.LobbyApplication
import com.bralevo.unified.commons.dialogs.AlertButtonListener
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Reports the closed waiting-message dialogs as BaseActivity does. */
class MessagesActivity : FragmentActivity(), AlertButtonListener {
    override fun onAlertButtonClicked(requestId: Int, buttonType: Int, extras: Bundle?) {
        // Closing either request 5 or request 12 is what lets the manager show its next queued
        // message; every other request id is ignored.
        if (requestId == 5 || requestId == 12) (application as LobbyApplication).middleLayer.waitingMessagesManager.onAlertDialogClosed()
    }
}

@RunWith(RobolectricTestRunner::class)
class WaitingMessagesManagerImplTest {
    private val services = StandInServices()
    private val middle get() = services.middle

    @After
    fun tearDown() = services.close()

    private fun FragmentActivity.dialog(): AlertDialog? {
        // Runs the committed fragment transactions first, so a dialog that was just committed is
        // found by its tag.
        supportFragmentManager.executePendingTransactions()
        return (supportFragmentManager.findFragmentByTag("WaitingMessageFragment") as DialogFragment?)?.dialog as AlertDialog?
    }

    private fun FragmentActivity.awaitMessage(): String {
        services.idleUntil("a waiting message") { dialog() != null }
        return dialog()!!.findViewById<TextView>(android.R.id.message).text.toString()
    }

    private fun FragmentActivity.tap(button: Int) {
        dialog()!!.getButton(button).performClick()
        // The click's follow-ups, such as the dismissal and the next message, are posted to the
        // main looper; idling runs them before the next check.
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun loginMessagesShowOneAtATimeTheBonusAnswerReachesTheGatewayAndAnEmptyListShowsNothing() {
        val activity = Robolectric.buildActivity(MessagesActivity::class.java).setup().get()
        middle.waitingMessagesManager.onResume(activity)
        services.login()
        assertEquals("Welcome back", activity.awaitMessage())
        activity.tap(DialogInterface.BUTTON_POSITIVE)
        assertEquals("Take a 5 EUR bonus?", activity.awaitMessage())
        activity.tap(DialogInterface.BUTTON_POSITIVE)
        // The accepted bonus reaches the gateway asynchronously, so this polls ann's balance
        // rather than reading it once.
        services.idleUntil("the bonus") { services.gateway.account("ann").balance == 10_500L }
        // Both messages are answered and the queue is empty, so no dialog is left.
        assertNull(activity.dialog())

        // The gateway holds no logout messages; after it, the next login shows the alert only.
        services.logout()
        services.login()
        assertEquals("Welcome back", activity.awaitMessage())
        activity.tap(DialogInterface.BUTTON_POSITIVE)
        assertNull(activity.dialog())
    }

    @Test
    fun messagesThatArriveWhilePausedShowAtTheNextResume() {
        val activity = Robolectric.buildActivity(MessagesActivity::class.java).setup().get()
        val manager = middle.waitingMessagesManager as WaitingMessagesManagerImpl
        manager.onResume(activity)
        // While paused, the manager queues what arrives instead of showing it.
        manager.onPause()
        services.login()
        // Waits until the login messages are queued, so the resume below has something to show.
        services.idleUntil("the messages") { manager.messageQueue.isNotEmpty() }
        manager.onResume(activity)
        assertEquals("Welcome back", activity.awaitMessage())
    }
}
