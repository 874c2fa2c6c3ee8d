package com.bralevo.unified.login.nativelogin

import android.app.AlertDialog
import android.content.Context
import android.hardware.fingerprint.FingerprintManager
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import com.bralevo.middle.waitingmessages.StandInServices
import com.bralevo.unified.MainActivity
import com.bralevo.unified.R
import com.bralevo.unified.commons.dialogs.CommonDialogFragment
import com.bralevo.unified.dialogs.fingerprint.FingerprintDialogs
import com.google.gson.JsonObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowFingerprintManager
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class LoginFragmentTest {
    /**
     * Nullable because each test builds its own services through lobby(); tearDown closes them
     * only when a test made some.
     */
    private var services: StandInServices? = null

    @After
    fun tearDown() {
        services?.close()
    }

    /** The lobby of a brand without web login (the bundled one with its switch off). */
    private fun lobby(passEnabled: Boolean = false): MainActivity {
        // Web login is switched off in the config's "feature" object, so the header opens the
        // native LoginFragment.
        services = StandInServices(passEnabled = passEnabled) { getAsJsonObject("feature").addProperty("webLoginEnabled", false) }
        services!!.middle.settings.isAgeVerified = true
        return Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }

    /** Opens the login screen from the header and logs in with the password. */
    private fun logIn(activity: MainActivity, password: String): LoginFragment {
        // After a failed login the screen stays open, so the header button is clicked only when no
        // LoginFragment is present; the second call reuses the open screen.
        if (activity.supportFragmentManager.fragments.none { it is LoginFragment }) activity.findViewById<Button>(R.id.header_login_button).performClick()
        services!!.idleUntil("the login screen") { activity.supportFragmentManager.fragments.any { it is LoginFragment } }
        val screen = activity.supportFragmentManager.fragments.filterIsInstance<LoginFragment>().single()
        screen.requireView().findViewById<EditText>(R.id.login_user_name).setText("ann")
        screen.requireView().findViewById<EditText>(R.id.login_password).setText(password)
        screen.requireView().findViewById<Button>(R.id.login_button).performClick()
        return screen
    }

    /**
     * Only a dialog still showing counts, since getLatestDialog may return one already dismissed.
     */
    private fun shownDialog() = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing } as AlertDialog?

    @Test
    fun aWrongPasswordShowsTheErrorAndTheRightOneLogsInAndCloses() {
        val activity = lobby()
        val screen = logIn(activity, "wrong")
        services!!.idleUntil("the error") { shownDialog() != null }
        assertEquals("Wrong username or password", shownDialog()!!.findViewById<TextView>(android.R.id.message).text.toString())
        // The error is dismissed before the next login so that login's outcome is not confused
        // with it.
        shownDialog()!!.getButton(AlertDialog.BUTTON_POSITIVE).performClick()

        logIn(activity, "secret1")
        // The login is done only when the user is logged in and the screen has also removed
        // itself.
        services!!.idleUntil("the login") { services!!.middle.userService.userState.isLoggedIn && !screen.isAdded }
    }

    @Test
    fun theOfferedFingerprintLoginLogsTheSavedPlayerInAgainAfterALogout() {
        val activity = lobby(passEnabled = true)
        // The account's terms version is made current so this login is not held up by a terms
        // prompt.
        services!!.pas.accounts.find("ann")!!.termsVersion = services!!.pas.termsVersion
        @Suppress("DEPRECATION")
        val sensor = Shadow.extract<ShadowFingerprintManager>(activity.getSystemService(Context.FINGERPRINT_SERVICE) as FingerprintManager).apply {
            // The sensor must report hardware and an enrolled fingerprint for fingerprint login to
            // be offered.
            setIsHardwareDetected(true)
            setDefaultFingerprints(1)
        }
        logIn(activity, "secret1")
        fun offer() = activity.supportFragmentManager.fragments.filterIsInstance<CommonDialogFragment>()
                .singleOrNull { it.requireArguments().getString(CommonDialogFragment.ARG_MESSAGE) == "Fingerprint login" }
        services!!.idleUntil("the offer") { offer() != null }
        (offer()!!.dialog as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        services!!.logout()

        activity.findViewById<Button>(R.id.header_login_button).performClick()
        // The sensor's success is sent only once the fingerprint dialog is resumed.
        services!!.idleUntil("the fingerprint dialog") { activity.supportFragmentManager.findFragmentByTag("commonLoginDialog")?.isResumed == true }
        sensor.authenticationSucceeds()
        services!!.idleUntil("the fingerprint login") { services!!.middle.userService.userState.isLoggedIn }
        // After the login neither the login screen nor the fingerprint dialog may stay open.
        assertFalse(activity.supportFragmentManager.fragments.any { it is LoginFragment || it is FingerprintDialogs.CommonLoginDialogFragment })
    }
}
