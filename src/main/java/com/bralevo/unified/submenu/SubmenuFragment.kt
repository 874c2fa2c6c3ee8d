/*
 * Shows one menu screen as a list under a titled header. In createPresenter it chooses which
 * MenuStyle and title to use: the cashier submenu, the brand's whole menu limited to given item
 * ids, or the submenu of the menu entry whose id was passed as parent. The chosen style is kept in
 * menuStyle, which onViewCreated needs to build the single SubmenuSection, so createPresenter has
 * to run first. The presenter sends items back through showItems, and row clicks and toggles
 * travel from the section's listener back to the presenter.
 */
package com.bralevo.unified.submenu

import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.bralevo.middle.model.menu.MenuItemWrapperStyle
import com.bralevo.middle.model.menu.MenuStyle
import com.bralevo.unified.R
import com.bralevo.unified.commons.localization.I18N
import com.bralevo.unified.commons.menu.Action
import com.bralevo.unified.dialogs.alert.Alert
import com.bralevo.unified.header.HeaderFragment
import com.bralevo.unified.header.HeaderView
import com.bralevo.unified.recycler.SectionableRecyclerAdapter
import com.bralevo.unified.utils.StyleHelper

class SubmenuFragment : HeaderFragment<SubmenuContract.Presenter, SubmenuContract.Navigator>(), SubmenuContract.View {

    override val configType: String?
        get() = "shared:shared_"

    /**
     * Set only in createPresenter: it is reset to None, then changed to OpenCashier when the
     * cashier submenu is chosen.
     */
    private var currentAction: Action? = null
    private var currentScreenName: String? = null

    private lateinit var section: SubmenuSection
    private var adapter: SectionableRecyclerAdapter? = null
    private var menuStyle: MenuStyle? = null
    private var submenuTitle: String? = null

    override val action: Action?
        get() = currentAction

    fun setAction(action: Action?) {
        this.currentAction = action
    }

    override val screenName: String?
        get() = currentScreenName

    fun setScreenName(screenName: String?) {
        this.currentScreenName = screenName
    }

    override fun createPresenter(savedInstanceState: Bundle?): SubmenuContract.Presenter {
        // The parent id given to the Builder becomes the screen name and is the key looked up in
        // the brand's menu content below.
        setAction(Action.None)
        setScreenName(requireArguments().getString(ARGUMENT_PARENT_MENU_ITEM))

        var screenStyle: MenuStyle? = null
        val menuConfig = middle.repository.menuConfig

        // An empty parent id opens the cashier submenu when one is configured
        if (menuConfig.cashierSubmenuStyle != null && screenName == "") {
            screenStyle = menuConfig.cashierSubmenuStyle

            if (screenStyle != null) {
                setAction(Action.OpenCashier)
            }
        }

        // The lobby's menu is the brand's menu itself, with the items the activity lets through.
        if (screenStyle == null && itemIds != null) {
            screenStyle = menuConfig.menuStyle
            submenuTitle = I18N.get("LOBBY_BUTTON_MENU")
        }

        // This branch is reached when neither the cashier branch nor the item-id branch chose a
        // style. For example, parent "x" whose entry's action data holds a submenu style yields
        // that style, with the translated entry name as title.
        if (screenStyle == null) {
            val menuContent = menuConfig.menuStyle!!.menuContent
            val contentMap = menuContent!!
            screenStyle = findMenuStyleById(screenName, contentMap)
            submenuTitle = findSubmenuTitle(screenName, contentMap)
        }

        menuStyle = screenStyle
        return SubmenuPresenter(this, navigator!!, middle, screenStyle!!)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {

        return inflater.inflate(R.layout.fragment_submenu, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        headerView.addMode(HeaderView.MODE_TITLE)
        // TextUtils.isEmpty covers both null and empty, so the cashier case and any entry without
        // a title fall back to the translated "Settings".
        if (TextUtils.isEmpty(submenuTitle)) {
            headerView.setTitle(I18N.get("Settings"))
        } else {
            headerView.setTitle(submenuTitle)
        }
        // The adapter restores its state from savedInstanceState. It holds just one section, which
        // draws items with this screen's menuStyle and reports clicks to listener.
        adapter = SectionableRecyclerAdapter(savedInstanceState)
        section = SubmenuSection(context, menuStyle!!, listener)
        adapter!!.addSection(section)

        val recyclerView = findViewById<RecyclerView>(R.id.recycler_view)!!
        recyclerView.layoutManager = LinearLayoutManager(context, RecyclerView.VERTICAL, false)
        recyclerView.adapter = adapter
    }

    override fun applyScreenBackground(rootView: View) {
        super.applyScreenBackground(rootView)

        val background = rootView.findViewById<View>(R.id.screen_background)
        if (background != null) {
            // The background always comes from the brand's top-level menu style, not from the
            // submenu style picked for this screen.
            val menuStyle = middle.repository.menuConfig.menuStyle
            StyleHelper.applyBackground(background, menuStyle!!)
        }
    }

    override fun showTitle(title: String?) {
        headerView.addMode(HeaderView.MODE_TITLE)
        headerView.setTitle(title)
    }

    override fun showItems(itemList: List<SubmenuItem>) {
        // Filtering keeps the presenter's order and drops items whose id is not listed. For
        // example, items a, b, c with ids [c, a] show a then c; without ids every item is shown.
        section.setData(itemIds?.let { ids -> itemList.filter { it.id in ids } } ?: itemList)
    }

    /**
     * Read from the arguments on each access; it is null unless the Builder was given ids, as
     * newMenuInstance does.
     */
    private val itemIds: List<String>?
        get() = requireArguments().getStringArrayList(ARGUMENT_ITEM_IDS)

    private fun findMenuStyleById(itemId: String?, styles: Map<String, MenuItemWrapperStyle>): MenuStyle? {
        val style = styles[itemId]
        // A missing id gives null; a found entry must carry action data, whose submenu style is
        // returned.
        return if (style != null) style.menuItemWrapperActionData!!.submenuStyle else null
    }

    private fun findSubmenuTitle(itemId: String?, styles: Map<String, MenuItemWrapperStyle>): String? {
        val style = styles[itemId]
        return if (style != null) I18N.get(style.name) else null
    }

    override fun updateItems() {
        adapter!!.notifyDataSetChanged()
    }

    override fun showFingerprintEnabledDialog() {
        Alert.builder()
                .message(I18N.get("LOBBY_POPUP_FINGERPRINT_ID_ENABLED"))
                .positiveButton(I18N.get("LOBBY_POPUP_OK"))
                .show(childFragmentManager, "fingerprintEnabled")
    }

    /**
     * Forwards row events to the presenter, so the presenter must exist before the list receives
     * input.
     */
    private val listener = object : SubmenuSection.OnItemClickListener {

        override fun onItemClick(item: SubmenuItem) {
            presenter!!.onItemClick(item)
        }

        override fun onItemChanged(item: SubmenuItem, isChecked: Boolean) {
            presenter!!.onItemChanged(item, isChecked)
        }
    }

    private class Builder(private val parentId: String, private val itemIds: List<String>? = null) : HeaderFragment.Builder<SubmenuFragment>() {

        override fun createFragment(): SubmenuFragment {
            return SubmenuFragment()
        }

        override fun setupArgs(args: Bundle) {
            super.setupArgs(args)
            args.putString(ARGUMENT_PARENT_MENU_ITEM, parentId)
            // The ids key is written only for a non-null list, which keeps itemIds null for plain
            // submenus.
            itemIds?.let { args.putStringArrayList(ARGUMENT_ITEM_IDS, ArrayList(it)) }
        }
    }

    companion object {
        private val ARGUMENT_PARENT_MENU_ITEM = "parent_menu_item"
        private const val ARGUMENT_ITEM_IDS = "item_ids"

        /** The lobby's menu: the given items of the brand's menu. */
        fun newMenuInstance(itemIds: List<String>): SubmenuFragment = Builder("menu", itemIds).withBack().noSearch().build()

        /**
         * JvmOverloads generates Java overloads for the defaulted flags. By default the search is
         * hidden and the deposit button is shown.
         */
        @JvmOverloads
        fun newInstance(parentId: String, noSearch: Boolean = true, noDeposit: Boolean = false): SubmenuFragment {
            return SubmenuFragment.Builder(parentId)
                    .noDepositButton(noDeposit)
                    .withBack()
                    .apply {
                        if (noSearch) this.noSearch()
                    }
                    .build()
        }
    }

}
