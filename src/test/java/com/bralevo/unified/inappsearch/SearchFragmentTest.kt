package com.bralevo.unified.inappsearch

import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.bralevo.unified.MainActivity
import com.bralevo.unified.R
import com.bralevo.unified.commons.model.LobbyGameInfo
import com.bralevo.unified.gamedetails.GameDetailsActivity
import com.bralevo.unified.splashscreen.SplashScreenActivity
import com.bralevo.unified.splashscreen.SplashScreenActivityTest
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SearchFragmentTest {

    /** The rows shown: each game's name, with "*" when it comes from the search history. */
    private fun rows(list: RecyclerView): List<String> {
        // Idle first so the adapter holds the latest results, then lay the list out at a fixed
        // size; without a layout pass no view holder exists and findViewHolderForAdapterPosition
        // returns null.
        shadowOf(Looper.getMainLooper()).idle()
        list.measure(0, 0)
        list.layout(0, 0, 1000, 2000)
        return (0 until list.adapter!!.itemCount).map {
            val row = list.findViewHolderForAdapterPosition(it)!!.itemView
            row.findViewById<TextView>(R.id.search_item_name).text.toString() +
                    if (row.findViewById<View>(R.id.search_item_history).visibility == View.VISIBLE) "*" else ""
        }
    }

    @Test
    fun aQueryListsTheMatchingGamesATapOpensItsDetailsAndAClearedQuerySuggestsItFromTheHistory() {
        // Running the splash with the bundled configs loads the configs that MainActivity reads.
        Robolectric.buildActivity(SplashScreenActivity::class.java, SplashScreenActivityTest.bundledConfigs()).setup()
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        main.findViewById<View>(R.id.header_search_button).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val list = main.findViewById<RecyclerView>(R.id.recyclerView)
        val clear = main.findViewById<View>(R.id.searchClearButton)

        // The leading space and upper case still match "blackjack", so the query is matched
        // despite both.
        main.findViewById<EditText>(R.id.searchView).setText(" JACK")
        assertEquals(listOf("blackjack"), rows(list))
        assertEquals(View.VISIBLE, clear.visibility)

        // Opening a game puts it in the search history, which the "*" row after clearing shows.
        list.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        val details = shadowOf(main).nextStartedActivityForResult
        assertEquals(MainActivity.REQUEST_GAME_DETAILS, details.requestCode)
        assertEquals(GameDetailsActivity::class.java.name, details.intent.component!!.className)
        assertEquals("blackjack", details.intent.getParcelableExtra<LobbyGameInfo>("game_info")!!.id)
        assertEquals(SearchPresenter.SOURCE, details.intent.getStringExtra(GameDetailsActivity.GAME_SOURCE))

        // Clearing empties the field, hides the clear button and lists the history again.
        main.findViewById<View>(R.id.searchClearButtonContainer).performClick()
        assertEquals("", main.findViewById<EditText>(R.id.searchView).text.toString())
        assertEquals(View.GONE, clear.visibility)
        assertEquals("blackjack*", rows(list).first())
    }
}
