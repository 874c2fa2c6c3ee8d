package com.bralevo.unified.debug

import android.app.AlertDialog
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import com.bralevo.middle.ratemyapp.RateMyAppController
import com.bralevo.middle.waitingmessages.StandInServices
import com.bralevo.game.assertStartsGame
import com.bralevo.unified.MainActivity
import com.bralevo.unified.R
import com.bralevo.unified.commons.dialogs.CommonDialogFragment
import com.bralevo.unified.commons.dialogs.CommonDialogs
import com.bralevo.unified.externalpage.ExternalPageFragment
import com.bralevo.unified.login.nativelogin.LoginFragment
import com.bralevo.unified.update.UpdateActivity
import com.google.gson.JsonObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class DebugWindowTest {
    private var services: StandInServices? = null

    @After
    fun close() {
        services?.close()
    }

    private fun main(debuggable: Boolean, brandChanges: JsonObject.() -> Unit = {}): MainActivity {
        val app = StandInServices(brandChanges = brandChanges).also { services = it }.app
        // The debug menu depends on FLAG_DEBUGGABLE, so the flag is set or cleared before the
        // activity is built.
        app.applicationInfo.flags = if (debuggable) app.applicationInfo.flags or ApplicationInfo.FLAG_DEBUGGABLE
                else app.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE.inv()
        return Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }

    /** Long-presses the header's menu button and gives back the debug window it opened, if any. */
    private fun openDebugWindow(activity: MainActivity): DebugWindow? {
        // A long press opens the window, not a click. The looper run lets the fragment transaction
        // commit.
        activity.findViewById<View>(R.id.header_menu_button).performLongClick()
        ShadowLooper.idleMainLooper()
        // Null means no debug window was opened.
        return activity.supportFragmentManager.findFragmentByTag(DebugWindow.TAG) as DebugWindow?
    }

    private fun DebugWindow.click(id: Int) {
        requireView().findViewById<Button>(id).performClick()
        ShadowLooper.idleMainLooper()
    }

    @Test
    fun onlyADebugBuildOpensTheDebugMenuWhoseButtonsRateTheAppShowAToasterAndForceAnUpdate() {
        assertNull(openDebugWindow(main(debuggable = false)))
        // main() overwrites the field, so the first services are closed here, while @After closes
        // only the last.
        services!!.close()

        // An empty feature object leaves web login off.
        val activity = main(debuggable = true) { add("feature", JsonObject()) }
        val window = openDebugWindow(activity)!!
        // Without web login the native login is not offered.
        assertEquals(View.GONE, window.requireView().findViewById<View>(R.id.show_native_login).visibility)

        window.click(R.id.rate_us)
        val rate = activity.supportFragmentManager.findFragmentByTag(CommonDialogs.TAG_RATE_APP) as CommonDialogFragment
        (rate.dialog as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        ShadowLooper.idleMainLooper()
        // Rating sends ACTION_VIEW for the store URL followed by this package's name.
        val store = shadowOf(activity.application).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, store.action)
        assertEquals(Uri.parse(RateMyAppController.STORE_URL + activity.packageName), store.data)

        window.click(R.id.force_update)
        // Force update starts UpdateActivity with is_force set, and it dismisses the debug window.
        val update = shadowOf(activity).nextStartedActivity
        assertEquals(UpdateActivity::class.java.name, update.component!!.className)
        assertTrue(update.getBooleanExtra("is_force", false))
        assertFalse(window.isAdded)

        // The injected toaster comes as the server's push (on a thread of its own).
        openDebugWindow(activity)!!.click(R.id.toaster_message)
        // The text stays null until the toast from the push appears.
        services!!.idleUntil("the toaster") { ShadowToast.getTextOfLatestToast() != null }
        assertEquals("Toaster message with launch Anaconda Wild game", ShadowToast.getTextOfLatestToast())

        val shown = openDebugWindow(activity)!!
        // hide() works through the fragment manager, so the window is gone only after the looper
        // runs.
        DebugWindow.hide(activity.supportFragmentManager)
        ShadowLooper.idleMainLooper()
        assertFalse(shown.isAdded)
    }

    @Test
    fun withWebLoginTheDebugMenuOffersTheNativeLoginWhichLogsInAndCloses() {
        val activity = main(debuggable = true) {
            add("feature", JsonObject().apply { addProperty("webLoginEnabled", true) })
        }
        openDebugWindow(activity)!!.click(R.id.show_native_login)
        val login = activity.supportFragmentManager.findFragmentById(R.id.content_layout) as LoginFragment
        login.requireView().findViewById<EditText>(R.id.login_user_name).setText("ann")
        login.requireView().findViewById<EditText>(R.id.login_password).setText("secret1")
        login.requireView().findViewById<Button>(R.id.login_button).performClick()

        services!!.idleUntil("the login screen to close") {
            activity.supportFragmentManager.findFragmentById(R.id.content_layout) !is LoginFragment
        }
        assertTrue(services!!.middle.userService.userState.isLoggedIn)
    }

    @Test
    fun theEngagementDialogShowsItsButtonsWhichAnswerTheGatewayOpenTheUrlAndRunTheGameForReal() {
        val activity = main(debuggable = true)
        // The test logs in first, because the game launch at the end is checked in real mode.
        services!!.login()
        /** Injects the debug menu's engagement dialog (pushed by the gateway) and gives back its buttons. */
        fun buttons(): List<Button> {
            openDebugWindow(activity)!!.click(R.id.engagement_dialog)
            // The dialog is found by its engagement image, since other dialogs may also be
            // showing.
            services!!.idleUntil("the engagement dialog") { ShadowDialog.getShownDialogs().any { it.isShowing && it.findViewById<View>(R.id.engagement_image) != null } }
            val content = ShadowDialog.getShownDialogs().last { it.isShowing }.findViewById<View>(R.id.engagement_image).parent as ViewGroup
            // Only the Buttons among the image's siblings are taken, in layout order.
            return (0 until content.childCount).mapNotNull { content.getChildAt(it) as? Button }
        }
        val first = buttons()
        assertEquals(listOf("launch game", "info", "close"), first.map { it.text.toString() })
        // "info" opens the external page and answers the gateway.
        first[1].performClick()
        ShadowLooper.idleMainLooper()
        assertTrue(activity.supportFragmentManager.findFragmentById(R.id.content_layout) is ExternalPageFragment)
        // The answer reaches the gateway asynchronously, so the test polls for it.
        services!!.idleUntil("the answer") { services!!.gateway.dialogAnswers.isNotEmpty() }
        assertEquals(listOf("6jJKjK5WwbBdRNGYsE1x3A/26ea0980-d216-429d-a197-d91ef77d7025"), services!!.gateway.dialogAnswers)

        // The launch button is taken from a newly injected dialog.
        val launch = buttons()[0]
        assertStartsGame(activity, "zeus", realMode = true) { launch.performClick() }
    }
}
