package com.bralevo.unified.inappsearch

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.bralevo.middle.model.config.lobby.style.Style
import com.bralevo.unified.R
import com.bralevo.unified.commons.localization.I18N
import com.bralevo.unified.commons.model.LobbyGameInfo
import com.bralevo.unified.recycler.Section
import com.bralevo.unified.utils.StyleHelper

/**
 * Search results or history: a row a game, its name in the suggestion cell style; history rows
 * are marked as such. type is the search screen's SearchScreenType.
 */
class SearchSection(
    private val context: Context?,
    private val games: List<LobbyGameInfo>,
    private val callback: Callback,
    private val type: String,
    private val style: Style?
) : Section() {

    interface Callback {
        fun onItemClicked(gameInfo: LobbyGameInfo)
    }

    /**
     * Applies to every row of the section; set it before the list binds.
     */
    private var fromHistory = false

    fun setFromHistory(fromHistory: Boolean) {
        this.fromHistory = fromHistory
    }

    /**
     * One row for each game; an empty list gives no rows.
     */
    override fun getItemCount(): Int = games.size

    override fun onCreateViewHolder(parent: ViewGroup): RecyclerView.ViewHolder =
            object : RecyclerView.ViewHolder(LayoutInflater.from(context ?: parent.context)
                    .inflate(R.layout.view_search_item, parent, false)) {}

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val game = games[position]
        val name = holder.itemView.findViewById<TextView>(R.id.search_item_name)
        // The name is looked up through I18N before showing.
        name.text = I18N.get(game.name)
        StyleHelper.applyLabelStyle(name, style)
        // Views are recycled, so the history marker is set on every bind, shown or gone.
        holder.itemView.findViewById<android.view.View>(R.id.search_item_history).visibility =
                if (fromHistory) android.view.View.VISIBLE else android.view.View.GONE
        // The listener captures this position's game; a rebind replaces it.
        holder.itemView.setOnClickListener { callback.onItemClicked(game) }
    }
}
