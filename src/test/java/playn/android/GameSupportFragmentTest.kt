package playn.android

import androidx.fragment.app.FragmentActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import playn.core.Platform.Lifecycle

@RunWith(RobolectricTestRunner::class)
class GameSupportFragmentTest {

    class GameFragment : GameSupportFragment()

    @Test
    fun passesPauseAndResumeToTheGame() {
        val activity = Robolectric.buildActivity(FragmentActivity::class.java).setup()
        val fragment = GameFragment()
        activity.get().supportFragmentManager.beginTransaction().add(android.R.id.content, fragment).commitNow()
        assertSame(fragment.gameView(), fragment.view)

        val events = mutableListOf<Lifecycle>()
        fragment.platform().lifecycle.connect { events += it }
        activity.pause().resume()
        assertEquals(listOf(Lifecycle.PAUSE, Lifecycle.RESUME), events)
    }
}
