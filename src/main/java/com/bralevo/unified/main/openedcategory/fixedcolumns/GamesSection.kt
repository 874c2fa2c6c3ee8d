package com.bralevo.unified.main.openedcategory.fixedcolumns

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.bralevo.middle.IMiddleLayer
import com.bralevo.middle.model.config.lobby.style.Style
import com.bralevo.unified.R
import com.bralevo.unified.commons.localization.I18N
import com.bralevo.unified.commons.model.LobbyGameInfo
import com.bralevo.unified.main.openedcategory.gametile.GameItemCallback
import com.bralevo.unified.main.openedcategory.gametile.GameItemView
import com.bralevo.unified.recycler.Section

/**
 * A grid of game tiles in the tile style; a click on a tile goes to the callback, and so do the
 * clicks on the tiles' play buttons when withPlayButtons is set. source names the screen the games
 * are listed on.
 */
class GamesSection(
    private val context: Context?,
    private val middleLayer: IMiddleLayer,
    private val games: MutableList<LobbyGameInfo>,
    private val callback: GameItemCallback,
    private val style: Style,
    val source: String,
    private val withPlayButtons: Boolean = false
) : Section() {

    override fun getItemCount(): Int = games.size

    override fun onCreateViewHolder(parent: ViewGroup): RecyclerView.ViewHolder {
        // A given context takes precedence over the parent's; with none, the tile uses the
        // parent's.
        val tile = GameItemView(context ?: parent.context, style)
        // With play buttons, the tile goes in at index 0 of the inflated layout, ahead of the
        // buttons; without them, the tile is the whole item.
        val item = if (withPlayButtons) LayoutInflater.from(parent.context).inflate(R.layout.item_game_with_buttons, parent, false)
                .apply { (this as ViewGroup).addView(tile, 0) } else tile
        // Full cell width, own height: the grid column sets the width.
        item.layoutParams = RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        return TileHolder(item, tile)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val view = (holder as TileHolder).tile
        val game = games[position]
        view.bind(game)
        // Set on every bind because holders are reused; each lambda captures this position's game.
        view.setOnClickListener { callback.onItemClicked(game, view) }
        // findViewById gives null on items without buttons, so these blocks run only with
        // withPlayButtons.
        holder.itemView.findViewById<TextView>(R.id.game_item_play_real)?.apply {
            text = I18N.get("LOBBY_GAME_DETAILS_PLAY_REAL")
            setOnClickListener { callback.onPlayForRealClicked(game, view) }
        }
        holder.itemView.findViewById<TextView>(R.id.game_item_play_fun)?.apply {
            text = I18N.get("LOBBY_GAME_DETAILS_PLAY_FUN")
            setOnClickListener { callback.onPlayForFunClicked(game, view) }
        }
    }

    /**
     * tile is kept apart from itemView, which is the button layout when play buttons are on.
     */
    private class TileHolder(item: View, val tile: GameItemView) : RecyclerView.ViewHolder(item)
}
