package com.bralevo.unified.dialogs

import android.app.AlertDialog
import android.content.DialogInterface
import android.os.Bundle
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import com.bralevo.unified.commons.dialogs.AlertButtonListener
import com.bralevo.unified.dialogs.alert.Alert
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class AlertTest {
    /**
     * Records each alert button that reaches it as requestId/buttonType/dialogId.
     */
    class ListeningActivity : FragmentActivity(), AlertButtonListener {
        val clicks = ArrayList<String>()
        override fun onAlertButtonClicked(requestId: Int, buttonType: Int, extras: Bundle?) {
            clicks += "$requestId/$buttonType/${extras?.getString("dialogId")}"
        }
    }

    class ListeningFragment : Fragment(), AlertButtonListener {
        val clicks = ArrayList<String>()
        override fun onAlertButtonClicked(requestId: Int, buttonType: Int, extras: Bundle?) {
            clicks += "$requestId/$buttonType"
        }
    }

    /**
     * The first looper run lets the dialog fragment show its dialog, and the second delivers the
     * click to the listener.
     */
    private fun press(button: Int): AlertDialog {
        ShadowLooper.idleMainLooper()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        dialog.getButton(button).performClick()
        ShadowLooper.idleMainLooper()
        return dialog
    }

    @Test
    fun aButtonReachesTheActivityOrTheFragmentThatShowedTheAlert() {
        val activity = Robolectric.buildActivity(ListeningActivity::class.java).setup().get()
        // The listener receives the button ids given here, not the platform's button constants.
        Alert.builder().requestId(21).message("Still playing?")
                .positiveButtonId(107).positiveButton("Continue")
                .negativeButtonId(108).negativeButton("Stop")
                .extras(Bundle().apply { putString("dialogId", "d1") })
                .show(activity.supportFragmentManager, null)
        press(DialogInterface.BUTTON_NEGATIVE)
        // The extras bundle comes back with the click.
        assertEquals(listOf("21/108/d1"), activity.clicks)

        val fragment = ListeningFragment()
        activity.supportFragmentManager.beginTransaction().add(fragment, "page").commitNow()
        // Shown through the fragment's child manager, the alert reports to that fragment instead
        // of the activity.
        Alert.builder().requestId(1).message("No internet").show(fragment.childFragmentManager, null)
        val dialog = press(DialogInterface.BUTTON_POSITIVE)
        // Without buttons the alert has OK, from the lobby's texts, reported as button 0.
        assertEquals("OK", dialog.getButton(DialogInterface.BUTTON_POSITIVE).text.toString())
        assertEquals(listOf("1/0"), fragment.clicks)
        // The activity still has only its first click.
        assertEquals(1, activity.clicks.size)
    }
}
