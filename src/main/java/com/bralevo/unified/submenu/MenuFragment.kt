package com.bralevo.unified.submenu

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bralevo.unified.R
import com.bralevo.unified.commons.localization.I18N
import com.bralevo.unified.dialogs.alert.Alert
import com.bralevo.unified.header.HeaderFragment
import com.bralevo.unified.recycler.SectionableRecyclerAdapter

/**
 * The lobby's menu: the items of the brand's menu that the activity lets through (it filters them
 * by chat type), each running its menu action as a submenu's items do.
 */
class MenuFragment : HeaderFragment<SubmenuContract.Presenter, SubmenuContract.Navigator>(), SubmenuContract.View {

    override val screenName: String?
        get() = "menu"

    override val configType: String?
        get() = "shared:shared_"

    private lateinit var section: SubmenuSection
    private var adapter: SectionableRecyclerAdapter? = null

    override fun createPresenter(savedInstanceState: Bundle?): SubmenuContract.Presenter =
            SubmenuPresenter(this, navigator!!, middle, middle.repository.menuConfig.menuStyle!!)

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
            inflater.inflate(R.layout.fragment_submenu, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        headerView.addMode(1)
        headerView.setTitle(I18N.get("LOBBY_BUTTON_MENU"))
        adapter = SectionableRecyclerAdapter(savedInstanceState)
        section = SubmenuSection(context, middle.repository.menuConfig.menuStyle!!, listener)
        adapter!!.addSection(section)
        val recyclerView = view.findViewById<RecyclerView>(R.id.recycler_view)
        recyclerView.layoutManager = LinearLayoutManager(context, RecyclerView.VERTICAL, false)
        recyclerView.adapter = adapter
    }

    override fun showTitle(title: String?) {
        headerView.setTitle(title)
    }

    override fun showItems(itemList: List<SubmenuItem>) {
        val shown = requireArguments().getStringArrayList(ARGUMENT_ITEM_IDS).orEmpty()
        section.setData(itemList.filter { it.id in shown })
    }

    override fun updateItems() {
        adapter!!.notifyDataSetChanged()
    }

    override fun showFingerprintEnabledDialog() {
        Alert.builder().message(I18N.get("LOBBY_POPUP_FINGERPRINT_ID_ENABLED")).positiveButton(I18N.get("LOBBY_POPUP_OK"))
                .show(childFragmentManager, "fingerprintEnabled")
    }

    private val listener = object : SubmenuSection.OnItemClickListener {
        override fun onItemClick(item: SubmenuItem) = presenter!!.onItemClick(item)
        override fun onItemChanged(item: SubmenuItem, isChecked: Boolean) = presenter!!.onItemChanged(item, isChecked)
    }

    private class Builder(private val itemIds: List<String>) : HeaderFragment.Builder<MenuFragment>() {
        override fun createFragment(): MenuFragment = MenuFragment()

        override fun setupArgs(args: Bundle) {
            super.setupArgs(args)
            args.putStringArrayList(ARGUMENT_ITEM_IDS, ArrayList(itemIds))
        }
    }

    companion object {
        private const val ARGUMENT_ITEM_IDS = "item_ids"

        /** The menu with the given items of the brand's menu. */
        fun newInstance(itemIds: List<String>): MenuFragment = Builder(itemIds).withBack().noSearch().build()
    }
}
