package com.bralevo.middle.reconnection

import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.os.Looper
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentActivity
import com.bralevo.middle.waitingmessages.StandInServices
import com.bralevo.unified.commons.ReconnectionManager.DialogAction
import com.bralevo.unified.commons.ReconnectionManager.ReconnectionListener
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkInfo
import java.util.concurrent.CopyOnWriteArrayList

@RunWith(RobolectricTestRunner::class)
class DefaultReconnectionManagerTest {
    private val services = StandInServices()
    private val middle get() = services.middle
    /**
     * Callbacks may append while the test thread reads, so the list is thread-safe.
     */
    private val events = CopyOnWriteArrayList<String>()
    private val listener = object : ReconnectionListener {
        override fun onReconnected() { events += "reconnected" }
        override fun onFailedToReconnect() { events += "failed" }
        override fun onReconnectionDialogClose() { events += "closed" }
    }

    @After
    fun tearDown() = services.close()

    private fun setOnline(online: Boolean) {
        val state = if (online) NetworkInfo.State.CONNECTED else NetworkInfo.State.DISCONNECTED
        val detailed = if (online) NetworkInfo.DetailedState.CONNECTED else NetworkInfo.DetailedState.DISCONNECTED
        // The active network is set first and then broadcast, because the manager reacts to the
        // broadcast.
        shadowOf(services.app.getSystemService(ConnectivityManager::class.java))
                .setActiveNetworkInfo(ShadowNetworkInfo.newInstance(detailed, ConnectivityManager.TYPE_WIFI, 0, true, state))
        services.app.sendBroadcast(Intent(ConnectivityManager.CONNECTIVITY_ACTION))
    }

    /**
     * Returns null while no dialog fragment exists or its dialog is not yet created.
     */
    private fun FragmentActivity.dialog(): AlertDialog? =
            (supportFragmentManager.findFragmentByTag("NoConnectionDialog") as DialogFragment?)?.dialog as AlertDialog?

    @Test
    fun aLostConnectionShowsTheDialogTheReturnReconnectsAndLogsInAgainAndCloseLogsOut() {
        val activity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        val manager = middle.reconnectionManager
        manager.onResume(activity.supportFragmentManager, listener)
        // Subscribing before going offline captures both the false and the true emission.
        val connection = manager.observeConnection().test()
        services.login()
        // The token is kept to prove that reconnecting logs in again.
        val session = middle.repository.userInfo.loginCredentials.umsToken

        setOnline(false)
        services.idleUntil("the no-connection dialog") { activity.dialog() != null }
        assertEquals("Retry", activity.dialog()!!.getButton(DialogInterface.BUTTON_POSITIVE).text.toString())

        setOnline(true)
        services.idleUntil("the reconnect") { connection.values().size == 2 }
        // Listener callbacks arrive on the main looper, so it is idled before events is read.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf("reconnected"), events)
        assertEquals(listOf(false, true), connection.values())
        assertNull(activity.dialog())
        assertNotEquals(session, middle.repository.userInfo.loginCredentials.umsToken)

        // Close after a reconnect still logs the player out.
        manager.onReconnectionDialogButtonClicked(DialogAction.Close)
        assertEquals(listOf("reconnected", "closed"), events)
        assertFalse(middle.repository.userInfo.isLoggedIn)
    }

    @Test
    fun aForcedReconnectLogsTheLoggedInPlayerInAgain() {
        val activity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        val manager = middle.reconnectionManager
        manager.onResume(activity.supportFragmentManager, listener)
        services.login()
        val session = middle.repository.userInfo.loginCredentials.umsToken

        // Forcing a reconnect needs no change in connectivity.
        manager.forceReconnect()
        services.idleUntil("the reconnect") { events.isNotEmpty() }
        assertEquals(listOf("reconnected"), events)
        assertNotEquals(session, middle.repository.userInfo.loginCredentials.umsToken)
    }
}
