package com.bralevo.unified.submenu

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.bralevo.middle.model.menu.MenuStyle
import com.bralevo.unified.R
import com.bralevo.unified.commons.localization.I18N
import com.bralevo.unified.recycler.Section
import com.bralevo.unified.utils.StyleHelper

/**
 * The submenu's rows: the item's name, and a switch for toggles.
 */
class SubmenuSection(private val context: Context?, private val menuStyle: MenuStyle, private val listener: OnItemClickListener) : Section() {

    interface OnItemClickListener {
        fun onItemClick(item: SubmenuItem)
        fun onItemChanged(item: SubmenuItem, isChecked: Boolean)
    }

    private var items: List<SubmenuItem> = emptyList()

    fun setData(items: List<SubmenuItem>) {
        this.items = items
        // The whole section is redrawn and no rows are compared.
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int = items.size

    override fun onCreateViewHolder(parent: ViewGroup): RecyclerView.ViewHolder =
            object : RecyclerView.ViewHolder(LayoutInflater.from(context ?: parent.context)
                    .inflate(R.layout.view_submenu_item, parent, false)) {}

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val item = items[position]
        val name = holder.itemView.findViewById<TextView>(R.id.submenu_item_name)
        name.text = I18N.get(item.style.name)
        StyleHelper.applyLabelStyle(name, menuStyle.getContentStyle("label:menu_item"))
        val toggle = holder.itemView.findViewById<CompoundButton>(R.id.submenu_item_toggle)
        // The old listener is cleared first. Otherwise setting isChecked on a recycled row would
        // report the change for the item it showed before.
        toggle.setOnCheckedChangeListener(null)
        toggle.visibility = if (item.isToggle) View.VISIBLE else View.GONE
        toggle.isChecked = item.isChecked
        // The item is captured at each bind, so the switch reports the item this row shows now.
        toggle.setOnCheckedChangeListener { _, isChecked -> listener.onItemChanged(item, isChecked) }
        holder.itemView.setOnClickListener { listener.onItemClick(item) }
    }
}
