package com.bralevo.middle.realitycheck

import android.app.AlertDialog
import android.content.DialogInterface
import android.os.Bundle
import androidx.fragment.app.FragmentActivity
import com.bralevo.middle.configmanager.ConfigJsonParser
import com.bralevo.middle.data.Repository
import com.bralevo.middle.data.SharedPreferencesDataSource
import com.bralevo.middle.model.config.Configs
import com.bralevo.unified.commons.dialogs.AlertButtonListener
import com.bralevo.unified.commons.model.LicenseeSettings
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class RealityCheckTest {
    /** Answers as the lobby's alert dispatcher does for request 21. */
    class Shell : FragmentActivity(), AlertButtonListener {
        lateinit var realityCheck: RealityCheck
        override fun onAlertButtonClicked(requestId: Int, buttonType: Int, extras: Bundle?) {
            // Every answer must carry a dialogId in its extras, otherwise the !! throws.
            val dialogId = extras!!.getString("dialogId")!!
            // Button types 107 and 108 map to continue and stop. Any other type is ignored.
            if (buttonType == 107) realityCheck.realityCheckContinueClicked(dialogId)
            if (buttonType == 108) realityCheck.realityCheckStopClicked(dialogId)
        }
    }

    private fun realityCheck(settingsJson: String, answers: MutableList<String>): RealityCheck {
        val parser = ConfigJsonParser()
        val repository = Repository(SharedPreferencesDataSource(RuntimeEnvironment.getApplication(), parser))
        repository.configs = Configs().apply { licenseeSettings = parser.fromJson(settingsJson, LicenseeSettings::class.java) }
        // Each answer sent on is recorded as "id:input".
        return RealityCheck(repository) { id, input -> answers += "$id:$input" }
    }

    @Test
    fun aReminderWaitsForTheLobbyAndTheAnswerGoesToTheGateway() {
        val answers = ArrayList<String>()
        val shell = Robolectric.buildActivity(Shell::class.java).setup().get()
        shell.realityCheck = realityCheck("""{"reality_check_enabled":true,"reality_check_in_lobby_enabled":true}""", answers)

        shell.realityCheck.onRealityCheck("rc1", "You have played for an hour.")
        ShadowLooper.idleMainLooper()
        // A reminder that arrives before activate is held, not shown.
        assertNull(ShadowDialog.getLatestDialog())
        shell.realityCheck.activate(shell)
        ShadowLooper.idleMainLooper()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        ShadowLooper.idleMainLooper()
        // The negative button answers stop.
        assertEquals(listOf("rc1:stop"), answers)
    }

    @Test
    fun aLicenseeWithoutTheLobbyCheckSeesNoReminder() {
        val shell = Robolectric.buildActivity(Shell::class.java).setup().get()
        // Without reality_check_in_lobby_enabled, no reminder is shown even after activate.
        shell.realityCheck = realityCheck("""{"reality_check_enabled":true}""", ArrayList())
        shell.realityCheck.activate(shell)
        shell.realityCheck.onRealityCheck("rc1", "You have played for an hour.")
        ShadowLooper.idleMainLooper()
        assertNull(ShadowDialog.getLatestDialog())
    }
}
