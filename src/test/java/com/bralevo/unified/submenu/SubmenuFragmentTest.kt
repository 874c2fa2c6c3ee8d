package com.bralevo.unified.submenu

import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import com.bralevo.middle.model.menu.MenuConfig
import com.bralevo.middle.model.menu.MenuItemWrapperStyle
import com.bralevo.unified.LobbyApplication
import com.bralevo.unified.R
import com.bralevo.unified.splashscreen.SplashScreenActivity
import com.bralevo.unified.splashscreen.SplashScreenActivityTest
import com.google.gson.Gson
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import android.os.Looper

@RunWith(RobolectricTestRunner::class)
class SubmenuFragmentTest {

    /**
     * The fragment calls the host as Navigator; the host records the id of each item whose action
     * fires.
     */
    class Host : FragmentActivity(), SubmenuContract.Navigator {
        val fired = ArrayList<String?>()

        override fun fireMenuAction(menuItemStyle: MenuItemWrapperStyle) {
            fired += menuItemStyle.id
        }
    }

    @Test
    fun aSubmenuListsItsItemsUnderItsTitleAndAClickRunsTheItemsAction() {
        Robolectric.buildActivity(SplashScreenActivity::class.java, SplashScreenActivityTest.bundledConfigs()).setup()
        val repository = (RuntimeEnvironment.getApplication() as LobbyApplication).middleLayer.repository
        // The submenu sits in the "help" item's actionData; newInstance("help") picks it by that
        // key.
        repository.menuConfig = Gson().fromJson("""{"menuStyle":{"menu:content":{
            "help":{"name":"LOBBY_MENU_HELP","actionData":{"submenuStyle":{"menu:content":{
                "faq":{"name":"LOBBY_MENU_FAQ","action":"OpenUrl"},
                "contact":{"name":"LOBBY_MENU_CONTACT","action":"OpenChat"}}}}}}}}""", MenuConfig::class.java)
        val host = Robolectric.buildActivity(Host::class.java).setup().get()

        // commitNow adds the fragment at once; the idle runs what it posts.
        host.supportFragmentManager.beginTransaction().add(android.R.id.content, SubmenuFragment.newInstance("help")).commitNow()
        shadowOf(Looper.getMainLooper()).idle()

        val list = host.findViewById<RecyclerView>(R.id.recycler_view)
        // Measure and lay out so view holders exist for the rows.
        list.measure(0, 0)
        list.layout(0, 0, 1000, 2000)
        assertEquals(2, list.adapter!!.itemCount)
        // Items keep the config's order, so "contact" is second.
        assertEquals("LOBBY_MENU_CONTACT", list.findViewHolderForAdapterPosition(1)!!.itemView
                .findViewById<TextView>(R.id.submenu_item_name).text.toString())
        list.findViewHolderForAdapterPosition(1)!!.itemView.performClick()
        // The action fires with the item's key as its id.
        assertEquals(listOf("contact"), host.fired)
    }
}
