package com.bralevo.unified.login.weblogin

import android.app.AlertDialog
import com.bralevo.middle.waitingmessages.StandInServices
import com.bralevo.stubs.pas.StandInAccount
import com.bralevo.unified.MainActivity
import com.bralevo.unified.commons.webkit.Htcmd
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class WebLoginFragmentTest {
    /**
     * JUnit makes a new instance for each test, so each test gets fresh services, closed in
     * tearDown.
     */
    private val services = StandInServices()

    @After
    fun tearDown() = services.close()

    @Test
    fun thePagesLoginAsksForTheTermsAndOnceAcceptedLogsInAndCloses() {
        services.middle.settings.isAgeVerified = true
        services.pas.accounts.add(StandInAccount("bob", "hunter2"))
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        activity.showLogin()
        ShadowLooper.idleMainLooper()
        val page = activity.supportFragmentManager.fragments.filterIsInstance<WebLoginFragment>().single()
        // bob has yet to accept the gateway's terms.
        page.onCommand(Htcmd.parse("htcmd://login?username=bob&password=hunter2")!!)
        services.idleUntil("the terms") { ShadowDialog.getLatestDialog()?.isShowing == true }
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()

        services.idleUntil("the login") { services.middle.repository.userInfo.isLoggedIn && !page.isAdded }
        // Accepting records on the account the terms version the gateway offered.
        assertEquals("tc-2", services.gateway.account("bob").acceptedTerms)
    }
}
