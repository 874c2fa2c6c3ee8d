package com.bralevo.unified.main.openedcategory.fixedcolumns

import android.content.Context
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.bralevo.middle.IMiddleLayer
import com.bralevo.middle.model.config.lobby.style.Style
import com.bralevo.unified.commons.model.LobbyGameInfo
import com.bralevo.unified.main.openedcategory.gametile.GameItemCallback
import com.bralevo.unified.main.openedcategory.gametile.GameItemView
import com.bralevo.unified.recycler.Section

/**
 * A grid of game tiles in the tile style; a click on a tile goes to the callback. source names the
 * screen the games are listed on.
 */
class GamesSection(
    private val context: Context?,
    private val middleLayer: IMiddleLayer,
    private val games: MutableList<LobbyGameInfo>,
    private val callback: GameItemCallback,
    private val style: Style,
    val source: String
) : Section() {

    override fun getItemCount(): Int = games.size

    override fun onCreateViewHolder(parent: ViewGroup): RecyclerView.ViewHolder =
            object : RecyclerView.ViewHolder(GameItemView(context ?: parent.context, style).apply {
                layoutParams = RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            }) {}

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val view = holder.itemView as GameItemView
        val game = games[position]
        view.bind(game)
        view.setOnClickListener { callback.onItemClicked(game, view) }
    }
}
