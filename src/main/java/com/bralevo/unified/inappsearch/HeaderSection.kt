package com.bralevo.unified.inappsearch

import android.content.Context
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.bralevo.middle.model.config.lobby.style.Style
import com.bralevo.unified.recycler.Section
import com.bralevo.unified.utils.StyleHelper

/**
 * A title row over the section that follows it.
 */
class HeaderSection(private val context: Context?, private val title: String, private val style: Style?) : Section() {

    /**
     * Always a single row, the title, whatever the following section holds.
     */
    override fun getItemCount(): Int = 1

    override fun onCreateViewHolder(parent: ViewGroup): RecyclerView.ViewHolder =
            object : RecyclerView.ViewHolder(TextView(context ?: parent.context).apply {
                layoutParams = RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            }) {}

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val view = holder.itemView as TextView
        view.text = title
        StyleHelper.applyLabelStyle(view, style)
    }
}
