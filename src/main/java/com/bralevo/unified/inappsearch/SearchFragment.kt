/*
 * Runs the in-app game search screen. onCreate reads the search screen style and layout type, and
 * onViewCreated builds a grid RecyclerView around a section adapter. Every text change in the
 * EditText goes to the presenter. The presenter answers through showSearchResults or
 * showSuggestions, and each of these clears the adapter's sections and rebuilds them. Taps on
 * results or history tiles hide the keyboard, may send an analytics event, and then pass the game
 * to the presenter. The starting query comes from the arguments that Builder writes under
 * SEARCH_TEXT_KEY.
 */
package com.bralevo.unified.inappsearch

import android.content.Context
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bralevo.middle.model.config.lobby.SearchScreenType
import com.bralevo.middle.model.config.lobby.style.Style
import com.bralevo.unified.R
import com.bralevo.unified.common.GameItemCallbackWithPresenter
import com.bralevo.unified.common.PresenterWithGameItem
import com.bralevo.unified.commons.AndroidUtils
import com.bralevo.unified.commons.analytics.Events
import com.bralevo.unified.commons.localization.I18N
import com.bralevo.unified.commons.model.LobbyGameInfo
import com.bralevo.unified.header.HeaderFragment
import com.bralevo.unified.main.MainScreenSpanSizeLookup
import com.bralevo.unified.main.openedcategory.fixedcolumns.GamesSection
import com.bralevo.unified.main.openedcategory.gametile.IGameItemView
import com.bralevo.unified.recycler.SectionableRecyclerAdapter
import com.bralevo.unified.utils.StyleHelper

class SearchFragment : HeaderFragment<SearchContract.Presenter, SearchContract.Navigator>(), SearchContract.View {

    private lateinit var searchView: EditText
    private lateinit var adapter: SectionableRecyclerAdapter
    private var recyclerView: RecyclerView? = null
    private var spanCount: Int = 0
    private var screenStyle: Style? = null
    @SearchScreenType
    private var type: String? = null

    /**
     * Shared by the result sections and the history sections. The "{search_string}" placeholder in
     * the event is filled with the text of the field at the moment of the tap.
     */
    private val searchItemCallback = object : SearchSection.Callback {
        override fun onItemClicked(gameInfo: LobbyGameInfo) {
            hideKeyboard()
            // A blank field, such as when a history tile is tapped before anything is typed, sends
            // no search event.
            if (!searchView.text.isNullOrBlank()) {
                middle.analytics.sendEvent(
                    Events.just("game_search")
                        .withPlaceholder(
                            "{search_string}",
                            searchView.text.toString()
                        )
                )
            }
            presenter!!.onSearchItemClicked(gameInfo)
        }
    }
    /**
     * Reads the field each time it is called, so it is only valid after onViewCreated has assigned
     * searchView.
     */
    override val currentQuery: String
        get() {
            return searchView.text.toString()
        }

    override fun createPresenter(savedInstanceState: Bundle?): SearchContract.Presenter {
        return SearchPresenter(this, navigator!!, middle)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The style is loaded here so that type is settled before any view or section is built.
        // The later code dereferences it with !!, so this config key must resolve.
        screenStyle = middle.lobbyRepository.getCommonStyles().getConfigStyle("screen_search:search")
        // Falls back to "type1" when the style gives no search screen type.
        type = "type1"
        screenStyle!!.let { style ->
            type = style.getSearchScreenType() ?: type
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.fragment_search, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The total number of grid columns. Result and history sections use all of it, so each of
        // their items fills a whole row.
        spanCount = resources.getInteger(R.integer.main_screen_total_span_count)
        adapter = SectionableRecyclerAdapter(null)
        val layout = GridLayoutManager(context, spanCount)
        // The lookup asks the adapter for the span size of the section at each position, which is
        // set through setSpanSize below.
        layout.spanSizeLookup = MainScreenSpanSizeLookup(adapter, layout)
        val header = findViewById<View>(R.id.search_header)
        recyclerView = findViewById(R.id.recyclerView)
        recyclerView!!.layoutManager = layout
        recyclerView!!.adapter = adapter
        recyclerView!!.setItemViewCacheSize(0)
        searchView = requireViewById(R.id.searchView)

        // Posting waits until the view is attached. The context check covers the fragment having
        // been detached before the runnable runs.
        searchView.post {
            if (context != null) {
                val inputMethodManager = context!!.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                inputMethodManager.showSoftInput(searchView, InputMethodManager.SHOW_IMPLICIT)
            }
        }
        // Must come after searchView is assigned, because initSearchView uses the lateinit field.
        initSearchView()
        findViewById<View>(R.id.back_button_container)!!.setOnClickListener { onBackButtonClicked() }
        findViewById<View>(R.id.searchClearButtonContainer)!!
            .setOnClickListener { presenter!!.onClearButtonClicked() }

        // Only the "type2" layout overrides the header height, using its own dimension.
        if ("type2" == type) {
            val height = resources.getDimensionPixelSize(R.dimen.search_list_header_type2_height)
            header!!.layoutParams.height = height
        }
        // This content style may be null. It is then skipped for the header but still passed to
        // applyTextFieldStyle.
        val contentStyle = screenStyle!!.getContentStyle("searchbar:games_search_bar")
        contentStyle?.let {
            StyleHelper.applyViewStyle(header!!, it)
        }

        val backBtn = findViewById<View>(R.id.back_button)
        StyleHelper.applyButtonStyle(backBtn!!, screenStyle!!.getContentStyle("button:button_back"))
        val clearBtn = findViewById<View>(R.id.searchClearButton)
        StyleHelper.applyButtonStyle(clearBtn!!, screenStyle!!.getContentStyle("button:button_clear"))
        StyleHelper.applyTextFieldStyle(searchView, contentStyle)
    }

    private fun initSearchView() {
        searchView.onFocusChangeListener = View.OnFocusChangeListener { _, hasFocus ->
            if (!hasFocus) {
                hideKeyboard()
            }
        }
        // Each keystroke reaches the presenter straight away; no debouncing is done here.
        searchView.addTextChangedListener(object : TextWatcher {
            override fun onTextChanged(query: CharSequence, start: Int, before: Int, count: Int) {
                presenter!!.onQueryTextChange(query.toString())
            }

            override fun afterTextChanged(s: Editable) {}

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
        })
        searchView.hint = I18N.get("LOBBY_SEARCH_HINT")
        // The watcher is installed before this setText, so the query from the arguments goes to
        // onQueryTextChange straight away, just like typed text.
        searchView.setText(requireArguments().getString(SEARCH_TEXT_KEY))
    }

    override fun showSearchResults(results: List<LobbyGameInfo>) {
        // Clearing first makes results replace the suggestions instead of being added below them.
        adapter.clearSections()
        val section = SearchSection(context, results, searchItemCallback, type!!,
                screenStyle!!.getContentStyle("tile_suggestion:suggestion_cell"))
        section.setSpanSize(spanCount)
        adapter.addSection(section)
    }

    override fun showSuggestions(
        history: List<LobbyGameInfo>,
        recentlyPlayed: List<LobbyGameInfo>
    ) {
        // Sections show in the order they are added, so history appears above recently played.
        adapter.clearSections()
        showSearchHistorySection(history)
        showRecentlyPlayedSection(recentlyPlayed)
    }

    private fun showSearchHistorySection(history: List<LobbyGameInfo>) {
        val maxSize = resources.getInteger(R.integer.max_search_history_size)
        // For example, with a limit of 5 and 8 history entries, only the first 5 are shown.
        val subList = if (history.size > maxSize) {
            history.subList(0, maxSize)
        } else history
        val section = SearchSection(
            context,
            subList,
            searchItemCallback,
            type!!,
            screenStyle!!.getContentStyle("tile_suggestion:suggestion_cell")
        )
        section.setSpanSize(spanCount)
        section.setFromHistory(true)
        adapter.addSection(section)
    }

    private fun showRecentlyPlayedSection(recentlyPlayed: List<LobbyGameInfo>) {
        // With nothing recently played, neither the header nor the section is added.
        if (recentlyPlayed.isEmpty()) {
            return
        }
        val gamesPerRow = if (AndroidUtils.is3x4Device(context)) {
            resources.getInteger(R.integer.opened_category_fixed_columns_type_columns_3x4)
        } else {
            resources.getInteger(R.integer.opened_category_fixed_columns_type_columns)
        }
        // Integer division gives the span of each tile. For example, a 12-column grid with 3 games
        // per row gives each tile 4 columns.
        val span = spanCount / gamesPerRow

        //Section header
        val headerStyle = screenStyle!!.getContentStyle("label:header_title")
        val header = HeaderSection(context, I18N.get("LOBBY_CATEGORY_BUTTON_RECENTLY"), headerStyle)
        adapter.addSection(header)

        //Recently Played section
        val styles = middle.lobbyRepository.getStyles()
        // The screen style names a tile style key, which is looked up in the lobby styles. The !!
        // below needs both the key and the mapping to exist.
        val itemStyle = screenStyle!!.getGameTileStyle()?.let { styles[it] }

        // The presenter has to implement PresenterWithGameItem. The base callback handles the
        // click first, and the keyboard is hidden afterwards.
        val callback = object : GameItemCallbackWithPresenter(presenter!! as PresenterWithGameItem) {
            override fun onItemClicked(gameInfo: LobbyGameInfo, view: IGameItemView) {
                super.onItemClicked(gameInfo, view)
                hideKeyboard()
            }
        }
        val section = GamesSection(
            context,
            middle,
            recentlyPlayed.toMutableList(),
            callback,
            itemStyle!!,
            screenName
        )
        section.setSpanSize(span)

        adapter.addSection(section)
    }

    /**
     * The presenter decides when the clear button is visible. GONE also removes the button from
     * the layout.
     */
    override fun showClearButton() {
        findViewById<View>(R.id.searchClearButton)!!.visibility = View.VISIBLE
    }

    override fun hideClearButton() {
        findViewById<View>(R.id.searchClearButton)!!.visibility = View.GONE
    }

    override fun clearQuery() {
        // Setting empty text fires onTextChanged, so the presenter receives an empty query through
        // the normal path.
        searchView.setText("")
    }

    private fun hideKeyboard() {
        AndroidUtils.hideKeyboard(searchView)
    }

    /**
     * Matches the style key read in onCreate.
     */
    override val configType: String
        get() = "screen_search:search"

    override val screenName: String
        get() = "search"

    class Builder : HeaderFragment.Builder<SearchFragment>() {
        private var searchText: String? = null

        fun withText(searchText: String?): Builder {
            this.searchText = searchText
            return this
        }

        override fun setupArgs(args: Bundle) {
            super.setupArgs(args)
            // Stores the text even when it is null. requireArguments() in initSearchView relies on
            // these arguments having been set up.
            args.putString(SEARCH_TEXT_KEY, searchText)
        }

        override fun createFragment(): SearchFragment {
            return SearchFragment()
        }
    }

    companion object {
        private const val SEARCH_TEXT_KEY = "searchTextKey"

        /**
         * Builds the fragment with no starting text and without calling noSearch().
         */
        fun newInstance(): SearchFragment {
            return Builder().build()
        }

        fun newInstance(searchText: String?): SearchFragment {
            // Unlike the version with no arguments, this one also calls noSearch() on the builder.
            return Builder().withText(searchText).noSearch().build()
        }
    }
}
