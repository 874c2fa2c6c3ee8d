package com.bralevo.unified.update

import android.content.Intent
import android.view.View
import android.widget.TextView
import com.bralevo.unified.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class UpdateActivityTest {

    @Test
    fun aForcedUpdateOffersOnlyTheStore() {
        // The forced flag travels as the "is_force" extra; every assertion below depends on it
        // being true.
        val intent = Intent(RuntimeEnvironment.getApplication(), UpdateActivity::class.java).putExtra("is_force", true)
        val activity = Robolectric.buildActivity(UpdateActivity::class.java, intent).setup().get()

        assertEquals(View.GONE, activity.findViewById<View>(R.id.later_button).visibility)
        assertTrue(activity.findViewById<TextView>(R.id.update_message).text.contains("required"))
        activity.findViewById<View>(R.id.update_button).performClick()
        // The store must be opened as an ACTION_VIEW intent on the package's details URL, and it
        // must be the next activity started.
        val store = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, store.action)
        assertEquals("https://play.google.com/store/apps/details?id=com.bralevo.unified", store.dataString)
        // Back must leave the activity finishing, so the store is the only other way out.
        activity.onBackPressed()
        assertTrue(activity.isFinishing)
    }
}
